package app.metrics2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Both track methods return the T produced by func.
 */
public interface MetricTracker {
    void flush();

    void trackMetric(Metric metric);

    <T> T trackApiCall(ApiCallName name, Function0<? extends T> func);

    <T> T trackTime(Function0<? extends T> func, Function1<? super Long, Metric> create);
}
