package com.ralbevan.mobile.videosdk.utils;

/**
 * Turns the stored bytes of an effect resource (LUT image) into its plain bytes. Resources are
 * stored as plain image files, so the bytes are returned as they are.
 */
public class VideoCipherProvider {
    public byte[] decrypt(byte[] stored) {
        return stored;
    }
}
