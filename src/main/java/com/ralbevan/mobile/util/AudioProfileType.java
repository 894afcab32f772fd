/*
 * Audio quality profiles; add new ones at the end, since inserting one shifts every later ordinal.
 */
package com.ralbevan.mobile.util;

/** Audio profiles; the ordinals match AVEngineConstant.AudioProfileConfigValue. */
public enum AudioProfileType {
    AUDIO_PROFILE_DEFAULT,
    AUDIO_PROFILE_SPEECH_STANDARD,
    AUDIO_PROFILE_MUSIC_STANDARD,
    AUDIO_PROFILE_MUSIC_STANDARD_STEREO,
    AUDIO_PROFILE_MUSIC_HIGH_QUALITY,
    AUDIO_PROFILE_MUSIC_HIGH_QUALITY_STEREO
}
