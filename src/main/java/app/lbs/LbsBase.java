/*
 * Abstract facade of the LBS client. create always returns an LbsManagerImpl. execute forwards a
 * raw operation to postLbsOperation and returns its boolean.
 */
package app.lbs;

import android.content.Context;

import app.core.sdk.net.lbs.LbsConfig;
import app.core.sdk.net.lbs.stat.session.SessionStatListener;
import app.lbs.link.LbsCallback;
import app.lbs.link.LbsListener;
import app.lbs.link.LbsManagerImpl;
import app.proto.BaseRequest;

/**
 * The LBS client as its facade sees it: runs operations over the link and hands out sequence ids.
 */
public abstract class LbsBase {
    public static LbsBase create(Context context, LbsConfig config, SessionStatListener listener) {
        return new LbsManagerImpl(context, config, listener);
    }

    public abstract void setListener(LbsListener listener);

    public abstract void setCallback(LbsCallback callback);

    public abstract int nextRequestId();

    public abstract <Req extends BaseRequest, Res extends BaseRequest> boolean postLbsOperation(LbsOperation<Req, Res> operation);

    /**
     * The warning comes from passing a raw LbsOperation to the generic method, so its type
     * arguments go unchecked.
     */
    @SuppressWarnings("unchecked")
    public boolean execute(LbsOperation operation) {
        return postLbsOperation(operation);
    }
}
