package debug;

import java.util.List;

/**
 * Returns the debug action list holder; StatusTracker returns one shared field.
 */
public interface DebugActionProvider {
    vf.g_2<List<DebugAction>> observeState();
}
