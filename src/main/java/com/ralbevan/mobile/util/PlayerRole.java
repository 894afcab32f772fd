/*
 * Roles a local player can take, with Unknown first.
 */
package com.ralbevan.mobile.util;

/** Role of the local player in a room; the interactive roles are on the mic. */
public enum PlayerRole {
    Unknown,
    User,
    UserInteractive,
    Broadcaster,
    BroadcasterInteractive
}
