package debug

/** One entry of the debug overlay's list of what the SDK did. */
interface DebugAction
