package belvaren;

import io.reactivex.CompletableEmitter;

import ue.l0_2;

final class CompletableCoroutine extends sf.a_2<l0_2> {
  private final CompletableEmitter emitter;

  public CompletableCoroutine(ze.g_2 context, CompletableEmitter emitter) {
    super(context, false, true);
    this.emitter = emitter;
  }

  @Override
  protected void W0(l0_2 value) {
    try {
      emitter.onComplete();
    } catch (Throwable error) {
      // A failure in onComplete cannot reach the subscriber, so it goes to the uncaught handler.
      CoroutineErrors.handleUncaughtException(error, getContext());
    }
  }

  @Override
  protected void V0(Throwable cause, boolean handled) {
    try {
      // tryOnError returns false once the emitter is disposed or terminated, so the cause still
      // reaches the uncaught handler.
      if (emitter.tryOnError(cause)) {
        return;
      }
    } catch (Throwable error) {
      ue.e_2.a(cause, error);
    }
    CoroutineErrors.handleUncaughtException(cause, getContext());
  }
}
