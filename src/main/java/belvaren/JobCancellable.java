package belvaren;

import io.reactivex.functions.Cancellable;

import sf.w1_2;

/**
 * Lets Rx disposal of the emitter cancel the wrapped w1_2.
 */
public final class JobCancellable implements Cancellable {
  private final w1_2 job;

  public JobCancellable(w1_2 job) {
    this.job = job;
  }

  @Override
  public void cancel() {
    // Cancels the job with the default cause.
    w1_2.a_2.a(job, null, 1, null);
  }
}
