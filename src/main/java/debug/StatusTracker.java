package debug;

import java.util.Date;
import java.util.List;

import ue.l0_2;

/**
 * Each sync method ignores all of its arguments and returns l0_2.a at once. No upload, deletion,
 * report or segment update takes place through this class.
 */
public final class StatusTracker implements SyncRepository, DebugActionProvider {
    /**
     * Created once per tracker. observeState returns this same instance on every call, so all
     * observers share it.
     */
    private final vf.g_2<List<DebugAction>> stateFlow = vf.i_2.n();

    @java.lang.Override()
    public Object uploadUsages(
    List<debug.EventPublished> entities,
    ze.d_2<? super l0_2> $completion) {
        return l0_2.a;
    }

    @java.lang.Override()
    public vf.g_2<List<DebugAction>> observeState() {
        return stateFlow;
    }
    
    @java.lang.Override()
    public Object deleteSegments(
    List<java.lang.String> ids,
    ze.d_2<? super l0_2> $completion) {
        return l0_2.a;
    }
    
    @java.lang.Override()
    public Object reportResult(
    java.lang.String userId,
    java.lang.String verb,
    java.lang.Integer httpStatusCode,
    debug.ServerResponse status,
    ze.d_2<? super l0_2> $completion) {
        return l0_2.a;
    }
    
    @java.lang.Override()
    public Object updateUserSegments(
    java.lang.String userId,
    List<java.lang.String> withNames,
    ze.d_2<? super l0_2> $completion) {
        return l0_2.a;
    }
    
    @java.lang.Override()
    public Object syncUsage(
    java.lang.String userId,
    java.lang.String http,
    java.lang.Integer errCode,
    Date lastUsed,
    Identification.InsertionResult result,
    ze.d_2<? super l0_2> $completion) {
        return l0_2.a;
    }
    
    @java.lang.Override()
    public Object uploadSegments(
    List<debug.EventTracked> request,
    ze.d_2<? super l0_2> $completion) {
        return l0_2.a;
    }
    
    public StatusTracker() {
        super();
    }
}
