package com.ralbevan.mobile.videosdk.utils;

/**
 * Stand-in for the maker's resource cipher, which can't be had. It turns the stored bytes of an
 * effect resource (LUT image) into its plain bytes; here the bytes are returned as they are.
 */
public class VideoCipherProvider {
    public byte[] decrypt(byte[] stored) {
        return stored;
    }
}
