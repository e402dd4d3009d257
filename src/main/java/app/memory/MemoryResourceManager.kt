/*
 * Starts and pauses a Closeable resource made by startFunction, driven by configuration,
 * background entry and memory-trim events. observe merges two streams: one calls start when the
 * first configuration has autoStart set or onEnterBackground fires. The other calls pause when a
 * level from onTrimMemory is among the configured trimMemoryLevels. Completion or disposal of that
 * subscription also pauses. start and pause are synchronized on the shared closeable field, so at
 * most one resource exists until pause closes and clears it. The subjects do not replay, so
 * signals sent before observe is subscribed are lost.
 */
package app.memory

import app.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.PublishSubject
import java.io.Closeable

internal class MemoryResourceManager(
    private val configProvider: ConfigProvider,
    private val startFunction: () -> Closeable?,
) : ApplicationStateTracker, MemoryPressureListener {

    private val trimLevelSubject = PublishSubject.create<Int>()
    private val enabledSubject = PublishSubject.create<Any>()

    private var closeable: Closeable? = null

    fun observe(): Completable {
        return Completable.mergeArray(
            observeEnabled(),
            observeTrimLevels(),
        )
            .doOnComplete { pauseOnComplete() }
            .doOnDispose { pauseOnDispose() }
    }

    // Pauses whenever a reported trim level is one of the configured levels.
    private fun observeTrimLevels(): Completable {
        // Nothing passes until both a trim level and a configuration have arrived; for example,
        // level 20 with configured levels [20, 60] pauses, while level 40 does not.
        return Observables.combineLatest(
            trimLevelSubject,
            configProvider.configuration.map(SdkConfiguration::trimMemoryLevels),
        )
            .filter { (level, levels) -> level in levels }
            .doOnNext { pauseFromTrim() }
            .ignoreElements()
    }

    @Synchronized
    private fun start() {
        // Repeated enable signals reuse the existing resource instead of creating a second one.
        if (closeable == null) {
            closeable = startFunction.invoke()
        }
    }

    @Synchronized
    private fun pause() {
        closeable?.close()
        closeable = null
    }

    private fun pauseFromTrim() {
        pause()
    }

    private fun pauseOnComplete() {
        pause()
    }

    private fun pauseOnDispose() {
        pause()
    }

    // Starts once if the first configuration allows it, then again on every enable signal.
    private fun observeEnabled() =
        Observable.concat(
            configProvider.configuration
                .map(SdkConfiguration::autoStart)
                .take(1)
                .filter { it },
            enabledSubject,
        )
            .doOnNext { start() }
            .ignoreElements()

    override fun onEnterBackground() {
        enabledSubject.onNext(true)
    }

    override fun onTrimMemory(level: Int) {
        trimLevelSubject.onNext(level)
    }

    override fun close() {
        closeable?.close()
    }

}
