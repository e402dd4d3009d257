package debug;

import java.util.List;

/**
 * Returns the debug action list holder; StatusTracker returns one shared field.
 */
public interface DebugActionProvider {
    kotlinx.coroutines.flow.Flow<List<DebugAction>> observeState();

    /** The actions recorded so far, and each change. */
    default kotlinx.coroutines.flow.Flow<List<DebugAction>> getDebugActions() {
        return observeState();
    }
}
