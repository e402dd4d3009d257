package app.metrics2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Both track methods return the T produced by function0.
 */
public interface MetricTracker {
    void flush();

    void trackMetric(Metric metric);

    <T> T trackApiCall(ApiCallName apiCallName, Function0<? extends T> function0);

    <T> T trackTime(Function0<? extends T> function0, Function1<? super Long, Metric> function1);
}
