package app.metrics2;

import hf.a_2;
import hf.l_2;

/**
 * Both track methods return the T produced by function0.
 */
public interface MetricTracker {
    void reset();

    void setEventListener(Metric metric);

    <T> T trackApiCall(ApiCallName apiCallName, a_2<? extends T> function0);

    <T> T trackTimed(a_2<? extends T> function0, l_2<? super Long, Metric> function1);
}
