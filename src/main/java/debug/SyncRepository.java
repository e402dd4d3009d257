package debug;

import java.util.Date;
import java.util.List;

import ue.l0_2;

/**
 * Every operation takes a trailing $completion argument and returns Object; StatusTracker
 * implements each one by returning l0_2.a immediately.
 */
public interface SyncRepository {

    Object uploadUsages(List<debug.EventPublished> entities,
    ze.d_2<? super l0_2> $completion);

    Object deleteSegments(
    List<java.lang.String> ids,
    ze.d_2<? super l0_2> $completion);

    Object reportResult(
    java.lang.String userId,
    java.lang.String verb,
    java.lang.Integer httpStatusCode,
    debug.ServerResponse status,
    ze.d_2<? super l0_2> $completion);

    Object updateUserSegments(
    java.lang.String userId,
    List<java.lang.String> withNames,
    ze.d_2<? super l0_2> $completion);

    Object syncUsage(
    java.lang.String userId,
    java.lang.String http,
    java.lang.Integer errCode,
    Date lastUsed,
    Identification.InsertionResult result,
    ze.d_2<? super l0_2> $completion);

    Object uploadSegments(
    List<EventTracked> request,
    ze.d_2<? super l0_2> $completion);
}
