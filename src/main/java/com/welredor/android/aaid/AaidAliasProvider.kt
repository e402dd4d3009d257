package com.welredor.android.aaid

import android.content.Context
import androidx.annotation.Keep
import com.welredor.android.identity.AliasProvider
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import com.google.android.gms.common.GooglePlayServicesRepairableException as ConnectionException
import com.google.android.gms.common.GooglePlayServicesNotAvailableException as ServiceUnavailableException
import com.google.android.gms.ads.identifier.AdvertisingIdClient as AdvertisingInfoProvider
import java.io.IOException

/**
 * This provides the Android Advertising ID (AAID) as the "aaid" alias.
 *
 * The advertising info is read on the IO scheduler. When limit ad tracking is enabled the alias
 * is cleared, otherwise the advertising ID is set as the alias.
 */
@Keep
public class AaidAliasProvider(
    private val context: Context
) : AliasProvider("aaid") {

    /**
     * The lookup starts as soon as the provider is constructed; nothing here keeps the
     * subscription, so it cannot be cancelled and runs once per instance.
     */
    init {
        val advertisingInfo = Single.fromCallable {
            AdvertisingInfoProvider.getAdvertisingIdInfo(context)
        }.subscribeOn(Schedulers.io())

        advertisingInfo
            .subscribeBy(
                onError = {
                    when {
                        // These three failure types are dropped silently; any other error goes to
                        // reportError.
                        it is IOException || it is ServiceUnavailableException || it is ConnectionException -> {
                            // these failures are not reported
                        }
                        else -> reportError(it)
                    }
                },
                onSuccess = { adInfo ->
                    if (adInfo.isLimitAdTrackingEnabled) {
                        // Limit ad tracking wins over the ID: the alias is cleared even though an
                        // ID may still be returned.
                        clearAlias()
                    } else {
                        setAlias(adInfo.id)
                    }
                }
            )
    }

    private companion object {
        @Deprecated("Not used")
        const val TAG = "aaid"
    }
}
