package app.lbs.link2;

import app.proto.BaseRequest;
import app.proto.BaseResponse;

/** Sends one request to the LBS server; the operation gets the response, or resCode -1 on timeout. */
public interface LbsApi {
    <Req extends BaseRequest, Res extends BaseResponse> void sendRequest(Req request, BaseLbsOperation<Res> operation);
}
