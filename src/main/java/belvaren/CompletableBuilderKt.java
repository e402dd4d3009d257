package belvaren;

import hf.p_2;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;

import sf.g0_2;
import sf.k0_2;
import sf.m0_2;
import sf.p1_2;
import sf.w1_2;

import ue.l0_2;

public final class CompletableBuilderKt {

  public static final Completable rxCompletable(
      ze.g_2 context,
      p_2<? super k0_2, ? super ze.d_2<? super l0_2>, ? extends Object> block) {
    // A job in the context is rejected: only the Completable's Disposable may cancel the
    // coroutine.
    boolean hasNoJob = context.i(w1_2.B) == null;
    if (!hasNoJob) {
      throw new IllegalArgumentException(
          "Completable context cannot contain job in it. Its lifecycle should be managed via"
              + " Disposable handle. Had "
              + context);
    }
    return createCompletable(p1_2.a, context, block);
  }

  private static Completable createCompletable(
      k0_2 scope,
      ze.g_2 context,
      p_2<? super k0_2, ? super ze.d_2<? super l0_2>, ? extends Object> block) {
    // Completable.create runs this per subscription, so every subscriber starts its own coroutine.
    return Completable.create(
            emitter -> runCoroutine(scope, context, block, emitter));
  }

  private static final void runCoroutine(
      k0_2 scope,
      ze.g_2 context,
      p_2<? super k0_2, ? super ze.d_2<? super l0_2>, ? extends Object> block,
      CompletableEmitter emitter) {
    ze.g_2 newContext = g0_2.d(scope, context);
    CompletableCoroutine coroutine = new CompletableCoroutine(newContext, emitter);
    // The cancellable is registered before the coroutine starts, so a dispose during the block
    // still cancels it.
    emitter.setCancellable(new JobCancellable(coroutine));
    coroutine.X0(m0_2.DEFAULT, coroutine, block);
  }
}
