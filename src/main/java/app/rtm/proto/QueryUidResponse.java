/*
 * Shares UserAccountResponse's uid-then-userAccount body; only the URI sets it apart.
 */
package app.rtm.proto;

/** Answers QueryUidRequest with the uid and user account. */
public class QueryUidResponse extends UserAccountResponse {
    public static final int URI = 5421;

    @Override
    public int uri() {
        return URI;
    }
}
