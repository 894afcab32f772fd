/*
 * Audio usage scenarios; keep the order, since each constant's position is its engine value and
 * inserting one shifts the rest.
 */
package com.ralbevan.mobile.util;

/** Audio scenarios; the ordinals match AVEngineConstant.AudioScenarioType 0..6. */
public enum AudioScenarioType {
    AUDIO_SCENARIO_DEFAULT,
    AUDIO_SCENARIO_CHATROOM_ENTERTAINMENT,
    AUDIO_SCENARIO_EDUCATION,
    AUDIO_SCENARIO_GAME_STREAMING,
    AUDIO_SCENARIO_SHOWROOM,
    AUDIO_SCENARIO_CHATROOM_GAMING,
    AUDIO_SCENARIO_MULTI_CONFERENCE
}
