/*
 * Defines what a queued LBS exchange provides: it builds its request, names its response type
 * through an empty instance, and is told either the answer or the timeout.
 */
package app.lbs;

import app.proto.BaseRequest;

/**
 * One exchange with the LBS server: the request to send, the response type it waits for, and what
 * happens with the answer or without one.
 */
public interface LbsOperation<Req extends BaseRequest, Res extends BaseRequest> {
    /** Whether this operation takes an unsolicited message; request/response pairs take none. */
    boolean accepts(Object message);

    Req makeRequest();

    boolean handleResponse(BaseRequest response);

    boolean handleTimeout();

    /**
     * The uri() of the returned empty response tells LbsRequest which incoming frames may answer
     * this operation.
     */
    BaseRequest newResponse();

    /** Whether {@code other} stands for the same exchange, so it needn't wait twice. */
    default boolean isSame(LbsOperation other) {
        return other == this;
    }
}
