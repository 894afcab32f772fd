/*
 * Reply of uid and userAccount, laid out by UserAccountResponse; only the URI is its own.
 */
package app.rtm.proto;

/** Answers RegisterAccountRequest with the uid and user account. */
public class RegisterAccountResponse extends UserAccountResponse {
    public static final int URI = 5417;

    @Override
    public int uri() {
        return URI;
    }
}
