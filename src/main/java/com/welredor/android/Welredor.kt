package com.welredor.android

import android.content.Context
import app.android.R
import com.welredor.android.identity.AliasProvider
import sdk.core.Sdk
import java.util.UUID

/**
 * The analytics SDK for an app: started with the app's context, its API key and workspace, and the
 * providers of the user's aliases. It talks to the API and CDN at the app's settings
 * `welredor_api_base_url` and `welredor_cdn_base_url`.
 */
class Welredor @JvmOverloads constructor(
    context: Context,
    apiKey: UUID,
    workspaceId: UUID,
    aliasProviders: List<AliasProvider> = emptyList(),
) : Sdk(
    context.applicationContext,
    workspaceId.toString(),
    apiKey.toString(),
    aliasProviders,
    context.getString(R.string.welredor_api_base_url),
    context.getString(R.string.welredor_cdn_base_url),
    null,
    500,
    false,
    { 0L },
    null,
)
