package belvaren;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.CancellationException;

import sf.j0_2;

public final class CoroutineErrors {

  public static final void handleUncaughtException(Throwable exception, ze.g_2 context) {
    // A CancellationException is dropped and never passed to RxJavaPlugins.
    if (exception instanceof CancellationException) {
      return;
    }
    try {
      RxJavaPlugins.onError(exception);
    } catch (Throwable error) {
      ue.e_2.a(exception, error);
      j0_2.a(context, exception);
    }
  }
}
