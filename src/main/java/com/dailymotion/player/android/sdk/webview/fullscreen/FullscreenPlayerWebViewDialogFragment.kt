/*
 * Shows the player fullscreen by borrowing the player view's container layout through
 * FullscreenHolder. The player view has to be placed in the holder before the dialog creates its
 * view. onDismiss hands the layout back to the player view and clears both holder fields.
 */
package com.dailymotion.player.android.sdk.webview.fullscreen

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import com.dailymotion.player.android.sdk.R

/**
 * Shows the player fullscreen: the player view's layout moves into this dialog and goes back to
 * the player view when the dialog closes.
 */
class FullscreenPlayerWebViewDialogFragment : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // Records itself so the player can later close it through exitFullscreenDialogFragment.
        FullscreenHolder.fragment = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dm_sdk_fragment_dialog_fullscreen_player_webview, container, false)
        FullscreenHolder.playerView?.containerView?.let { layout ->
            (layout.parent as? ViewGroup)?.removeView(layout)
            view.findViewById<FrameLayout>(R.id.rootContainer)?.addView(layout)
        }
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Gives the layout back to the player view before the holder drops its references.
        FullscreenHolder.playerView?.let { it.registerContainerView(it.containerView) }
        FullscreenHolder.playerView = null
        FullscreenHolder.fragment = null
    }

    fun exitFullscreenDialogFragment() {
        dismiss()
    }
}
