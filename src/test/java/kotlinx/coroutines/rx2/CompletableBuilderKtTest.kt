/*
 * Tests rxCompletable, called through its class CompletableBuilderKt with the suspend block cast
 * to its Function2-with-Continuation form. RxJavaPlugins' error handler collects any error that
 * reaches no subscriber. The tests check that each subscription runs the block afresh, that
 * failures reach the subscriber, that disposing cancels the coroutine with nothing undelivered,
 * and that a context holding a Job is rejected.
 */
package kotlinx.coroutines.rx2

import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CompletableBuilderKtTest {
    /**
     * Errors RxJavaPlugins could not deliver; the cancellation check expects none.
     */
    private val undelivered = mutableListOf<Throwable>()

    init {
        RxJavaPlugins.setErrorHandler { undelivered += it }
    }

    /**
     * Clears the handler installed in init so it does not outlive the test.
     */
    @After
    fun resetPlugins() = RxJavaPlugins.reset()

    @Suppress("UNCHECKED_CAST")
    private fun completable(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit) =
        CompletableBuilderKt.rxCompletable(context, block as Function2<CoroutineScope, Continuation<Unit>, Any?>)

    @Test
    fun eachSubscriptionRunsTheBlockInItsOwnCoroutine() {
        val runs = AtomicInteger()
        val completable = completable {
            delay(10)
            runs.incrementAndGet()
        }
        completable.blockingAwait()
        // Subscribing again starts a new coroutine that runs the block again, so the count reaches
        // 2.
        completable.blockingAwait()
        assertEquals(2, runs.get())
    }

    @Test
    fun failuresReachTheSubscriberAndDisposingCancelsTheCoroutineQuietly() {
        val failure = IllegalStateException("failed")
        completable { throw failure }.test().awaitDone(5, TimeUnit.SECONDS).assertError(failure)

        val started = CountDownLatch(1)
        val cancelled = CountDownLatch(1)
        val disposable = completable {
            try {
                started.countDown()
                awaitCancellation()
            } finally {
                cancelled.countDown()
            }
        }.subscribe()
        assertTrue(started.await(5, TimeUnit.SECONDS))
        disposable.dispose()
        assertTrue(cancelled.await(5, TimeUnit.SECONDS))
        // Gives a late undelivered error time to reach the plugin handler before the check.
        Thread.sleep(50)
        assertEquals(emptyList<Throwable>(), undelivered)

        // A context holding its own Job is refused with IllegalArgumentException when the
        // Completable is built.
        val refused = runCatching { completable(Job()) {} }.exceptionOrNull()
        assertTrue(refused is IllegalArgumentException)
    }
}
