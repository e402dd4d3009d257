package app.metrics2;

import com.welredor.android.metrics.SdkMetrics;

import hf.l_2;

/**
 * Changes are given as an SdkMetrics-to-SdkMetrics mapping, not a value.
 */
public interface MetricsConfigurer {
    void updateMetrics(l_2<? super SdkMetrics, SdkMetrics> function1);
}
