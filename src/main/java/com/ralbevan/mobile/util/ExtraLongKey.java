/*
 * Each constant carries the string name under which its long extra is stored.
 */
package com.ralbevan.mobile.util;

/** Keys of the long-valued extras that come with a media connection status. */
public enum ExtraLongKey {
    KEY_UID("uid"),
    KEY_ROLE("role");

    public final String key;

    ExtraLongKey(String key) {
        this.key = key;
    }
}
