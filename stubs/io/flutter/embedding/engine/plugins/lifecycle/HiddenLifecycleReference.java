// Stand-in for Flutter's HiddenLifecycleReference (io.flutter.embedding.engine.plugins.lifecycle):
// what ActivityPluginBinding.getLifecycle() hands out, the activity's Lifecycle wrapped.
package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.lifecycle.Lifecycle;

public class HiddenLifecycleReference {
    private final Lifecycle lifecycle;

    public HiddenLifecycleReference(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
