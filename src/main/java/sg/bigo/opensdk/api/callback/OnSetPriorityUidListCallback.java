/*
 * Result callback for IChannelManager.setChannelPriorityUids, which calls either onSuccess with no
 * data or onFailed with an int error id.
 */
package sg.bigo.opensdk.api.callback;

/**
 * Set Priority callback
 */
@Deprecated
public interface OnSetPriorityUidListCallback {

    public void onSuccess();

    public void onFailed(int errorId);
}
