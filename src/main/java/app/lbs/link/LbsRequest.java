/*
 * Wraps one operation for a single send on the selected link, keeping its timer and a single
 * completion, and forwards the LbsOperation methods to the wrapped operation. The request, its seq
 * and the response uri are fixed on the first run. LinkManager then routes frames by uri to
 * onResponse, which matches them by seq. Completion by response, timeout, failed send or an
 * outside finish sets finished, cancels the timer and takes the request out of LinkManager's sent
 * list.
 */
package app.lbs.link;

import java.nio.ByteBuffer;

import app.audio2.AudioCommandDispatcher;
import app.lbs.LbsOperation;
import app.proto.BaseRequest;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.utils.Log;

/**
 * One round trip of an operation: sends its request on the selected link when run, then waits
 * for the response with the same URI pair and seq; after {@link #TIMEOUT_MS} it fails. The
 * operation hears exactly once: the response, or its timeout.
 */
public class LbsRequest<Req extends BaseRequest, Res extends BaseRequest> implements Runnable, LbsOperation<Req, Res> {
    private static final String TAG = "tobsdk-net-lbs";
    public static final int TIMEOUT_MS = 10000;

    public final String tag;
    public final LbsManagerImpl manager;
    public final LbsOperation<Req, Res> operation;
    /** The session type a connect made for this request is counted under. */
    public int requestType = 1;
    private Req request;
    private int responseUri;
    /**
     * Set once, by onResponse or finish. After that, reruns, late frames and timeouts are ignored.
     */
    private boolean finished;

    /**
     * Runs on the manager's handler TIMEOUT_MS after a send, unless onResponse or finish removed
     * it first.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "request timeout " + request);
            finish(false);
        }
    };

    public LbsRequest(String tag, LbsManagerImpl manager, LbsOperation<Req, Res> operation) {
        this.tag = tag;
        this.manager = manager;
        this.operation = operation;
    }

    @Override
    public void run() {
        if (finished) {
            return;
        }
        if (!manager.linkManager.isLinkReady()) {
            // the link went down after this was posted: wait for the next one like any new request
            synchronized (manager.pendingQueue) {
                manager.pendingQueue.add(this);
            }
            manager.linkManager.connect(requestType);
            return;
        }
        // Built only on the first run. A rerun after a relink resends the same request object with
        // the same seq, so a late answer to the first send still matches.
        if (request == null) {
            request = operation.makeRequest();
            responseUri = operation.newResponse().uri();
        }
        ByteBuffer frame = AudioCommandDispatcher.toFrame(request.uri(), request);
        if (manager.callback != null) {
            manager.callback.onProtoReq(request.uri(), frame.limit());
        }
        manager.handler.postDelayed(timeoutTask, TIMEOUT_MS);
        // send returns false when no link is selected or the frame could not be handed to the
        // link. The operation then hears its timeout at once instead of after 10 s.
        if (!manager.linkManager.send(this, frame)) {
            finish(false);
        }
    }

    /**
     * Call only after run has built the request; before that, request is null.
     */
    public int seq() {
        return request.seq();
    }

    public int responseUri() {
        return responseUri;
    }

    /** Takes {@code frame} if it answers this request (same seq); returns whether it did. */
    boolean onResponse(ByteBuffer frame) {
        // Each waiting request decodes the frame into its own fresh response, because several may
        // wait on the same uri and only the seq tells them apart.
        BaseRequest res = operation.newResponse();
        try {
            AudioCommandDispatcher.fromFrame(frame, res);
        } catch (InvalidProtocolData | RuntimeException e) {
            Log.e(TAG, "bad response uri=" + responseUri + " for " + request, e);
            return false;
        }
        // A seq mismatch means the frame answers another request with the same uri. Returning
        // false lets LinkManager offer it to the next one.
        if (finished || res.seq() != request.seq()) {
            return false;
        }
        finished = true;
        manager.handler.removeCallbacks(timeoutTask);
        operation.handleResponse(res);
        if (manager.callback != null) {
            manager.callback.onProtoRes(responseUri, true);
        }
        return true;
    }

    /** Ends the request without a response when {@code success} is false: the operation times out. */
    public void finish(boolean success) {
        if (finished) {
            return;
        }
        finished = true;
        manager.handler.removeCallbacks(timeoutTask);
        // Taking the request out of LinkManager stops later frames from being offered to it.
        manager.linkManager.forget(this);
        // finish(true) only cancels the timer and unregisters the request; the operation is told
        // nothing.
        if (!success) {
            // A request that never ran still needs its response uri for the callback below.
            if (request == null) {
                responseUri = operation.newResponse().uri();
            }
            operation.handleTimeout();
            if (manager.callback != null) {
                manager.callback.onProtoRes(responseUri, false);
            }
        }
    }

    @Override
    public boolean accepts(Object message) {
        return operation.accepts(message);
    }

    /**
     * These delegates let the wrapper stand wherever an LbsOperation is expected.
     */
    @Override
    public Req makeRequest() {
        return operation.makeRequest();
    }

    @Override
    public boolean handleResponse(BaseRequest response) {
        return operation.handleResponse(response);
    }

    @Override
    public boolean handleTimeout() {
        return operation.handleTimeout();
    }

    @Override
    public BaseRequest newResponse() {
        return operation.newResponse();
    }

    @Override
    public boolean isSame(LbsOperation other) {
        // Two wrappers of the same operation count as one exchange, even though they are different
        // LbsRequest objects.
        return other instanceof LbsRequest && ((LbsRequest) other).operation == operation;
    }

    @Override
    public String toString() {
        return "LbsRequest{" + tag + ", " + (request != null ? request : operation) + "}";
    }
}
