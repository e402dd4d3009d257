/*
 * Declares the sync operations that an implementation must supply. It also implements the recorder
 * methods inherited from both parent interfaces as defaults that adapt their arguments and forward
 * to those operations. Each default returns whatever the forwarded operation returns.
 */
package debug;

import java.util.Date;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import model.EventEntity;

/**
 * Every operation takes a trailing $completion argument and returns Object; StatusTracker
 * implements each one by returning Unit.INSTANCE immediately.
 */
public interface SyncRepository extends DebugActionRecorder, app.event.EventDebugRecorder {

    Object addEventsPublished(List<debug.EventPublished> published,
    Continuation<? super Unit> $completion);

    Object deleteSegments(
    List<java.lang.String> ids,
    Continuation<? super Unit> $completion);

    Object addIdentityPublished(
    java.lang.String identity,
    java.lang.String tag,
    java.lang.Integer priority,
    debug.ServerResponse response,
    Continuation<? super Unit> $completion);

    Object updateUserSegments(
    java.lang.String userId,
    List<java.lang.String> withNames,
    Continuation<? super Unit> $completion);

    Object addIdentification(
    java.lang.String identity,
    java.lang.String tag,
    java.lang.Integer priority,
    Date expiry,
    Identification.InsertionResult result,
    Continuation<? super Unit> $completion);

    Object addEventsTracked(
    List<EventTracked> tracked,
    Continuation<? super Unit> $completion);

    // The recorders' calls, as the actions that they record.
    @Override
    default Object record(String identity, String tag, Integer priority, Date expiry, Identification.InsertionResult result, Continuation<? super Unit> $completion) {
        // All arguments are passed through unchanged and in the same order.
        return addIdentification(identity, tag, priority, expiry, result, $completion);
    }

    @Override
    default Object recordAlias(String tag, String identity, int priority, ServerResponse response, Continuation<? super Unit> $completion) {
        // The argument order differs: recordAlias takes tag before identity, while
        // addIdentityPublished takes identity first. The int priority is boxed to Integer here.
        return addIdentityPublished(identity, tag, priority, response, $completion);
    }

    @Override
    default Object recordTracked(List<EventEntity> events, Continuation<? super Unit> $completion) {
        List<EventTracked> tracked = new java.util.ArrayList<>();
        // Each event becomes one EventTracked, in the same order. An empty list forwards an empty
        // list.
        for (EventEntity event : events) tracked.add(EventTracked.Companion.create(event));
        return addEventsTracked(tracked, $completion);
    }

    @Override
    default Object recordPublished(List<EventEntity> events, Integer code, String error, Continuation<? super Unit> $completion) {
        // The error text alone decides the outcome. A null error gives the shared success result
        // whatever the code is. For example, code 500 with error "timeout" gives
        // ErrorResponse(500, "timeout"), and code 200 with a null error gives
        // SucceededResult.instance.
        ServerResponse response = error == null ? SucceededResult.instance : new ErrorResponse(code, error);
        List<EventPublished> published = new java.util.ArrayList<>();
        // Every event in the batch is paired with the same response object.
        for (EventEntity event : events) published.add(EventPublished.Companion.create(event, response));
        return addEventsPublished(published, $completion);
    }
}
