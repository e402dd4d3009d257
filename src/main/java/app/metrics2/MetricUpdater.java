/*
 * Applies a transform from the current SdkMetrics to its replacement.
 */
package app.metrics2;

import com.welredor.android.metrics.SdkMetrics;

import kotlin.jvm.functions.Function1;

public interface MetricUpdater {
    void updateMetrics(Function1<? super SdkMetrics, SdkMetrics> func);
}
