package kotlinx.coroutines.rx2;

import io.reactivex.functions.Cancellable;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;

/**
 * Lets Rx disposal of the emitter cancel the wrapped Job.
 */
public final class JobCancellable implements Cancellable {
  private final Job job;

  public JobCancellable(Job job) {
    this.job = job;
  }

  @Override
  public void cancel() {
    // Cancels the job with the default cause.
    job.cancel((CancellationException) null);
  }
}
