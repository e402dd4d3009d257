/*
 * Turns a suspending block into an RxJava Completable. rxCompletable rejects any context holding a
 * Job, then wraps Completable.create. Each subscription runs a fresh CompletableCoroutine in
 * GlobalScope with the given context. The emitter's cancellable is set before the coroutine
 * starts, so disposing the subscription cancels the coroutine.
 */
package kotlinx.coroutines.rx2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;

import kotlinx.coroutines.CoroutineContextKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;

public final class CompletableBuilderKt {

  public static final Completable rxCompletable(
      CoroutineContext context,
      Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
    // A Job in the context would tie the coroutine to an outside lifecycle, while here disposal of
    // the subscription must be what cancels it.
    boolean hasNoJob = context.get(Job.Key) == null;
    if (!hasNoJob) {
      throw new IllegalArgumentException(
          "Completable context cannot contain job in it. Its lifecycle should be managed via"
              + " Disposable handle. Had "
              + context);
    }
    // GlobalScope supplies no parent Job, so only the Rx Disposable governs the coroutine.
    return createCompletable(GlobalScope.INSTANCE, context, block);
  }

  private static Completable createCompletable(
      CoroutineScope scope,
      CoroutineContext context,
      Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
    // Nothing runs until subscription, and each subscriber starts its own run of block.
    return Completable.create(
            emitter -> runCoroutine(scope, context, block, emitter));
  }

  private static final void runCoroutine(
      CoroutineScope scope,
      CoroutineContext context,
      Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block,
      CompletableEmitter emitter) {
    CoroutineContext newContext = CoroutineContextKt.newCoroutineContext(scope, context);
    CompletableCoroutine coroutine = new CompletableCoroutine(newContext, emitter);
    // Registered before start, so a disposal that arrives while block is already running still
    // cancels the job.
    emitter.setCancellable(new JobCancellable(coroutine));
    // CoroutineStart.DEFAULT schedules block at once on the context's dispatcher, with the
    // coroutine itself as receiver.
    coroutine.start(CoroutineStart.DEFAULT, coroutine, block);
  }
}
