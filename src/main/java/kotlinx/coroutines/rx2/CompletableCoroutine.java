/*
 * Bridges a coroutine's outcome to a CompletableEmitter. Normal completion calls onComplete, and
 * failure goes to tryOnError. Any error the emitter cannot take goes to CoroutineErrors instead of
 * being lost.
 */
package kotlinx.coroutines.rx2;

import io.reactivex.CompletableEmitter;

import kotlin.ExceptionsKt;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.AbstractCoroutine;

final class CompletableCoroutine extends AbstractCoroutine<Unit> {
  private final CompletableEmitter emitter;

  public CompletableCoroutine(CoroutineContext context, CompletableEmitter emitter) {
    super(context, false, true);
    this.emitter = emitter;
  }

  @Override
  protected void onCompleted(Unit value) {
    try {
      emitter.onComplete();
    } catch (Throwable error) {
      CoroutineErrors.handleUncaughtException(error, getContext());
    }
  }

  @Override
  protected void onCancelled(Throwable cause, boolean handled) {
    try {
      // tryOnError returns false when the subscriber has already disposed, so the cause falls
      // through to the global handler.
      if (emitter.tryOnError(cause)) {
        return;
      }
    } catch (Throwable error) {
      // Keeps the emitter's own failure attached to the original cause.
      ExceptionsKt.addSuppressed(cause, error);
    }
    CoroutineErrors.handleUncaughtException(cause, getContext());
  }
}
