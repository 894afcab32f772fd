package com.ralbevan.mobile.util;

/** Mic-connect mode handed to the media engine by its ordinal. No caller names a mode yet. */
public enum MicconnectMode {
}
