/*
 * New constants go at the end, since the engine reads ordinals.
 */
package com.ralbevan.mobile.util;

/** Kind of application the media engine serves; the ordinal is what the engine receives. */
public enum AppType {
    Unknown,
    MultiConference,
    GroupBroadcast
}
