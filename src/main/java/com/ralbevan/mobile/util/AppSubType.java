/*
 * Lists the sub-types a room can be given, with Unknown first.
 */
package com.ralbevan.mobile.util;

/** Variant of the application type: a party room with video or audio only. */
public enum AppSubType {
    Unknown,
    MultiConferenceParty,
    MultiConferencePartyAudio
}
