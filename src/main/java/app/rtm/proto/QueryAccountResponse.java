/*
 * Adds nothing to UserAccountResponse but its URI, so its body is uid then userAccount.
 */
package app.rtm.proto;

/** Answers QueryAccountRequest with the uid and user account. */
public class QueryAccountResponse extends UserAccountResponse {
    public static final int URI = 5419;

    @Override
    public int uri() {
        return URI;
    }
}
