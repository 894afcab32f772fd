/*
 * Adapts a ready-built request and a BaseLbsOperation to the LbsOperation interface. makeRequest
 * starts the operation's timer before handing out the request, and both real replies and timeouts
 * reach the caller through the operation's onResponse.
 */
package app.lbs.link2;

import app.lbs.LbsOperation;
import app.log.Logger;
import app.proto.BaseRequest;
import app.proto.BaseResponse;
import sg.aestron.common.annotation.NonNull;

public class LbsOperationRequest<Req extends BaseRequest, Res extends BaseResponse> implements LbsOperation {

    @NonNull public final Req request;
    @NonNull public final BaseLbsOperation<Res> operation;
    @NonNull public final String tag;

    public LbsOperationRequest(@NonNull String tag, @NonNull Req request, @NonNull BaseLbsOperation<Res> operation) {
        this.request = request;
        this.operation = operation;
        this.tag = tag;
    }
    @Override
    public boolean accepts(Object o) {
        return false;
    }
    @Override
    public Req makeRequest() {
        operation.markStart();
        Logger.info("BaseLbsOperationEx","makeRequest "+request);
        return request;
    }

    @Override
    public boolean handleResponse(BaseRequest response) {
        // The cast is unchecked, so the reply's actual type is not verified here.
        operation.onResponse((Res) response);
        return true;
    }

    @Override
    public boolean handleTimeout() {
        // A timeout is delivered as a fresh empty response with resCode -1, which
        // JoinChannelRes.errorCode maps to -1; operation.onTimeout is not called.
        Res res = operation.getNewInstance();
        res.resCode = -1;
        operation.onResponse(res);
        return true;
    }

    @Override
    public BaseRequest newResponse() {
        return operation.getNewInstance();
    }
}
