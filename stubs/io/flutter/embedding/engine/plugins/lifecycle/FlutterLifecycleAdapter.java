// Stand-in for FlutterLifecycleAdapter (io.flutter.embedding.engine.plugins.lifecycle, from the
// flutter_plugin_android_lifecycle plugin): unwraps the activity's Lifecycle from the binding.
package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.lifecycle.Lifecycle;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterLifecycleAdapter {
    public static Lifecycle getActivityLifecycle(ActivityPluginBinding activityPluginBinding) {
        HiddenLifecycleReference reference = (HiddenLifecycleReference) activityPluginBinding.getLifecycle();
        return reference.getLifecycle();
    }
}
