/*
 * Serves as a do-nothing SyncRepository and DebugActionProvider. The recorder defaults inherited
 * from SyncRepository end in these methods and are discarded. observeState exposes a flow with no
 * debug actions.
 */
package debug;

import java.util.Date;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Each sync method ignores all of its arguments and returns Unit.INSTANCE at once. No upload, deletion,
 * report or segment update takes place through this class.
 */
public final class StatusTracker implements SyncRepository, DebugActionProvider {
    /**
     * emptyFlow completes without emitting, so collectors of observeState or getDebugActions never
     * receive a list.
     */
    private final kotlinx.coroutines.flow.Flow<List<DebugAction>> stateFlow = kotlinx.coroutines.flow.FlowKt.emptyFlow();

    @java.lang.Override()
    public Object addEventsPublished(
    List<debug.EventPublished> published,
    Continuation<? super Unit> $completion) {
        // Returning Unit.INSTANCE directly means the suspending call completes without ever
        // suspending.
        return Unit.INSTANCE;
    }

    @java.lang.Override()
    public kotlinx.coroutines.flow.Flow<List<DebugAction>> observeState() {
        return stateFlow;
    }
    
    @java.lang.Override()
    public Object deleteSegments(
    List<java.lang.String> ids,
    Continuation<? super Unit> $completion) {
        return Unit.INSTANCE;
    }
    
    @java.lang.Override()
    public Object addIdentityPublished(
    java.lang.String identity,
    java.lang.String tag,
    java.lang.Integer priority,
    debug.ServerResponse response,
    Continuation<? super Unit> $completion) {
        return Unit.INSTANCE;
    }
    
    @java.lang.Override()
    public Object updateUserSegments(
    java.lang.String userId,
    List<java.lang.String> withNames,
    Continuation<? super Unit> $completion) {
        return Unit.INSTANCE;
    }
    
    @java.lang.Override()
    public Object addIdentification(
    java.lang.String identity,
    java.lang.String tag,
    java.lang.Integer priority,
    Date expiry,
    Identification.InsertionResult result,
    Continuation<? super Unit> $completion) {
        return Unit.INSTANCE;
    }
    
    @java.lang.Override()
    public Object addEventsTracked(
    List<debug.EventTracked> tracked,
    Continuation<? super Unit> $completion) {
        return Unit.INSTANCE;
    }
    
    /**
     * The class holds no state apart from the empty flow.
     */
    public StatusTracker() {
        super();
    }
}
