/*
 * Reports errors that no subscriber can receive, first through RxJava's global hook, then through
 * the coroutine exception handler.
 */
package kotlinx.coroutines.rx2;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.CancellationException;

import kotlin.ExceptionsKt;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandlerKt;

public final class CoroutineErrors {

  public static final void handleUncaughtException(Throwable exception, CoroutineContext context) {
    // Cancellation is the normal result of disposal, so it is not reported.
    if (exception instanceof CancellationException) {
      return;
    }
    try {
      RxJavaPlugins.onError(exception);
    } catch (Throwable error) {
      // Reached when the Rx hook itself throws, so the cause is still reported with that failure
      // attached.
      ExceptionsKt.addSuppressed(exception, error);
      CoroutineExceptionHandlerKt.handleCoroutineException(context, exception);
    }
  }
}
