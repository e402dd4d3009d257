/*
 * Records which objects had guarded code fail, and reports each failure to the SDK's crash
 * instrumentation. Nothing is recorded until enable has been called. reportCrash adds the object
 * to the set that isGuarded reads. If the SDK is initialized, it also analyzes the throwable and
 * saves it as CrashShield instrument data, then hands the throwable to throwOnMainThread.
 */
package app.crashshield

import android.os.Handler
import android.os.Looper
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.InstrumentData
import java.util.Collections
import java.util.WeakHashMap

/**
 * Remembers the objects whose guarded code failed and reports those failures.
 */
object CrashShieldHandler {

    private var enabled = false
    /**
     * Backed by a WeakHashMap, so membership does not keep an object alive, and entries disappear
     * once it is collected.
     */
    private val guardedObjects = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())

    @JvmStatic
    fun enable() {
        enabled = true
    }

    // Rethrowing reported errors on the main thread is switched off.
    @JvmStatic
    fun isEnabled(): Boolean {
        return false
    }

    @JvmStatic
    fun reportCrash(e: Throwable?, obj: Any) {
        if (!enabled) {
            return
        }
        guardedObjects.add(obj)
        if (FacebookSdk.isInitialized()) {
            ExceptionAnalyzer.execute(e)
            InstrumentData.Builder
                .build(e, InstrumentData.Type.CrashShield)
                .save()
        }
        throwOnMainThread(e)
    }

    @JvmStatic
    fun isGuarded(obj: Any): Boolean {
        return guardedObjects.contains(obj)
    }

    @JvmStatic
    fun throwOnMainThread(e: Throwable?) {
        // Because isEnabled returns false, this returns before anything is posted to the main
        // looper.
        if (!isEnabled()) {
            return
        }
        Handler(Looper.getMainLooper()).post {
            throw RuntimeException(e)
        }
    }
}
