/*
 * Two roles, AUDIENCE and BROADCASTER; their ordinals follow this declaration order.
 */
package com.ralbevan.mobile.videosdk;

public enum Role {
    AUDIENCE,
    BROADCASTER
}
