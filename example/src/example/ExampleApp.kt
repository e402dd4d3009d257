package example

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example's host app on Robolectric: an activity, the engine with every plugin of the build
 * registered, and the Dart side. Tests start it the same way the example does.
 */
class ExampleApp(out: (String) -> Unit = ::println) {
    /**
     * Init blocks and property initializers run in textual order, so the content providers start
     * before the activity below is built.
     */
    init {
        startContentProviders()
    }

    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val dart = DartSide(out)
    val engine = ExampleEngine(activity, dart)

    /**
     * The Dart side gets its engine before any plugin registers, so a call from Dart made from
     * then on can reach it.
     */
    init {
        dart.engine = engine
        GeneratedPluginRegistrant.registerWith(engine)
    }

    /** Starts the app's process as Android does: its name, and the content providers of its manifest. */
    private fun startContentProviders() {
        val app = RuntimeEnvironment.getApplication()
        // Android names the app's process after the package when the manifest names none.
        app.applicationInfo.processName = app.packageName
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }

    /** Lets the main looper and background work run for [ms] milliseconds. */
    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + ms
        // Real time passes as well as looper time, so background threads run too; each round
        // advances the looper by STEP_MS.
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(STEP_MS)
        }
        // Runs whatever is due at the end; with ms 0 this is the only step.
        looper.idle()
    }

    private companion object {
        const val STEP_MS = 10L
    }
}
