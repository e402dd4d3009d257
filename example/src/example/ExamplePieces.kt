package example

import app.errors.CompletableMerger
import app.crashshield.CrashShieldHandler
import app.process.ProcessHelper
import com.facebook.FacebookSdk
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.ComponentRuntime
import io.reactivex.Completable
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.rx2.CompletableBuilderKt
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowTrace
import tracing.TracedComponentRegistrar

/** What the states of the small pieces that nothing in the build calls print: each called as an app would. */
object ExamplePieces {
    /**
     * A getter, so each piece reads Robolectric's current application instead of one captured on
     * first use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** `process`: this process's details, and the app's processes that the system lists. */
    fun process(): String {
        val current = ProcessHelper.findCurrentProcess(app)
        return "current=${current.processName} importance=${current.importance} default=${current.isDefaultProcess} " +
            "appProcesses=${ProcessHelper.getAppProcesses(app).map { it.processName }}"
    }

    /** `fensatix`: guarded code fails; its object is then guarded, and a report is saved in the Facebook SDK's instrument data. */
    fun crashShieldHandler(): String {
        val widget = Any()
        CrashShieldHandler.enable()
        runCatching { error("guarded code failed") }.onFailure { CrashShieldHandler.reportCrash(it, widget) }
        val reports = File(FacebookSdk.getApplicationContext().cacheDir, "instrument").list().orEmpty().count { it.startsWith("shield_log_") }
        // `other` asks about a fresh object, so only the object handed to reportCrash can read as
        // guarded.
        return "guarded=${CrashShieldHandler.isGuarded(widget)} other=${CrashShieldHandler.isGuarded(Any())} savedReports=$reports"
    }

    /** `tracing`: a Firebase component runtime with the processor: a named component is made inside its trace section. */
    fun tracing(): String {
        val registrar = ComponentRegistrar {
            listOf(Component.builder(String::class.java).name("example-lib").factory { "sections=${ShadowTrace.getCurrentSections().toList()}" }.build())
        }
        // The executor runs each task on the calling thread, so the component is made inside get
        // and its factory can read the open trace sections.
        val runtime = ComponentRuntime.builder { it.run() }.addComponentRegistrar(registrar).setProcessor(TracedComponentRegistrar()).build()
        // The sections are read again once get has returned, to show what is still open
        // afterwards.
        return "${runtime.get(String::class.java)} after=${ShadowTrace.getCurrentSections().toList()}"
    }

    /** `rxcompletable`: a Completable that runs a coroutine on each subscription. */
    fun rxCompletable(): String {
        var runs = 0
        val block: suspend CoroutineScope.() -> Unit = { delay(10); runs++ }
        // The cast hands the suspend lambda over as the Function2 with a continuation that the
        // builder takes from Java.
        @Suppress("UNCHECKED_CAST")
        val completable = CompletableBuilderKt.rxCompletable(Dispatchers.IO, block as Function2<CoroutineScope, Continuation<Unit>, Any?>)
        // Each blockingAwait subscribes once more and the block runs on every subscription, so two
        // awaits give runs=2.
        completable.blockingAwait()
        completable.blockingAwait()
        return "runs=$runs"
    }

    /** `merger`: merged Completables run to their end; the merge then fails with the first error, if any. */
    fun merger(): String {
        val failing = CompletableMerger.merge(Completable.complete(), Completable.error(IllegalStateException("second failed")))
        // Completable.blockingGet returns the error as a Throwable, or null when the Completable
        // completes.
        return "complete+error=${failing.blockingGet()} complete+complete=${CompletableMerger.merge(Completable.complete(), Completable.complete()).blockingGet()}"
    }
}
