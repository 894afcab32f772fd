/*
 * Lists session kinds; Room is the only constant.
 */
package com.ralbevan.mobile.util;

/** Kind of media session. */
public enum SessionType {
    Room
}
