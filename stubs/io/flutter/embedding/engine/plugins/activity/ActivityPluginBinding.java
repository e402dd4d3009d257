// Stand-in for Flutter's ActivityPluginBinding (io.flutter.embedding.engine.plugins.activity);
// the host implements it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();

    /** The activity's lifecycle, as a HiddenLifecycleReference. */
    Object getLifecycle();
}
