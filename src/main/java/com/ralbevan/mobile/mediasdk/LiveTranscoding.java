/*
 * Copies every value it needs from the API's transcoding object at construction, so later changes
 * to that object do not show here. The engine reads the copy through the getters, and toString
 * prints every field on one line.
 */
package com.ralbevan.mobile.mediasdk;

import sg.bigo.opensdk.api.struct.BigoImageConfig;

/**
 * The transcoding layout as the media engine takes it through
 * {@link MediaCrossPlatformApi#setLiveTranscoding}: the API's
 * {@link sg.bigo.opensdk.api.struct.LiveTranscoding} with its users flattened to the JSON array
 * string of getUsersJsonArrayStr (empty when there are none).
 */
public final class LiveTranscoding {
    /**
     * Package-private and final: set once by the constructor and read through the getters.
     */
    final int width;
    final int height;
    final int videoBitrate;
    final int videoFramerate;
    final int videoGop;
    final boolean lowLatency;
    final String backgroundImageUrl;
    final String transcodingUsers;

    /**
     * A null transcoding throws NullPointerException on the first field read.
     */
    public LiveTranscoding(sg.bigo.opensdk.api.struct.LiveTranscoding transcoding) {
        this.width = transcoding.width;
        this.height = transcoding.height;
        this.videoBitrate = transcoding.videoBitrate;
        this.videoFramerate = transcoding.videoFramerate;
        this.videoGop = transcoding.videoGop;
        this.lowLatency = transcoding.lowLatency;
        BigoImageConfig background = transcoding.backgroundImage;
        // A missing background object and a missing URL both become the empty string, so
        // getBackgroundImageUrl never returns null.
        this.backgroundImageUrl = background == null || background.url == null ? "" : background.url;
        // Computed once here, so users added to the source afterwards are not in this string.
        this.transcodingUsers = transcoding.getUsersJsonArrayStr();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public int getVideoFramerate() {
        return videoFramerate;
    }

    public int getVideoGop() {
        return videoGop;
    }

    public boolean getLowLatency() {
        return lowLatency;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getTranscodingUsers() {
        return transcodingUsers;
    }

    @Override
    public String toString() {
        return "LiveTranscoding{width=" + width + ", height=" + height + ", videoBitrate=" + videoBitrate
                + ", videoFramerate=" + videoFramerate + ", videoGop=" + videoGop + ", lowLatency=" + lowLatency
                + ", backgroundImageUrl=" + backgroundImageUrl + ", transcodingUsers=" + transcodingUsers + "}";
    }
}
