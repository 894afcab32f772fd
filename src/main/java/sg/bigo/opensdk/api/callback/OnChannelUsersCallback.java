/*
 * The list is delivered page by page; comparing pageIdx with pageTotal tells whether more pages
 * follow.
 */
package sg.bigo.opensdk.api.callback;

import java.util.List;

/**
 * One page of the channel's user list: the page index, the page count and the uids of the page.
 */
public interface OnChannelUsersCallback {

    void onSuccess(int pageIdx, int pageTotal, List<Long> uids);

    void onFailed(int resCode);
}
