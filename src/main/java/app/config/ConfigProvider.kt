package app.config

import com.welredor.android.config.api.model.SdkConfiguration
import io.reactivex.Observable

/**
 * Where the SDK reads the workspace's configuration as it changes.
 */
interface ConfigProvider {
    /** The workspace's latest configuration, then each new one. */
    val configuration: Observable<SdkConfiguration>
}
