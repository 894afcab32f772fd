/*
 * Value pair whose equals and hashCode both use uid and userAccount. A null account is allowed and
 * matches only another null, so (7, null) equals (7, null) but not (7, "a").
 */
package sg.bigo.opensdk.api.struct;

import android.text.TextUtils;

/**
 * A user of the app: the uid the server gave and the user account it belongs to.
 */
public class UserInfo {
    public long uid;
    public String userAccount;

    public UserInfo(long uid, String userAccount) {
        this.uid = uid;
        this.userAccount = userAccount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserInfo)) {
            return false;
        }
        UserInfo other = (UserInfo) o;
        return uid == other.uid && TextUtils.equals(userAccount, other.userAccount);
    }

    @Override
    public int hashCode() {
        // The hash is 31 times the uid's hash plus the account's hash, which is 0 for a null
        // account.
        return 31 * Long.hashCode(uid) + (userAccount == null ? 0 : userAccount.hashCode());
    }

    @Override
    public String toString() {
        return "UserInfo{uid=" + uid + ", userAccount='" + userAccount + "'}";
    }
}
