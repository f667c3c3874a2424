// Stand-in for the sound-link thermometer library's device side: names of the microphone sources.
package jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime;

import android.media.MediaRecorder;

public class AudioSources {

    public static String nameOf(int audioSource) {
        switch (audioSource) {
            case MediaRecorder.AudioSource.MIC: return "MIC";
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION: return "VOICE_COMMUNICATION";
            case MediaRecorder.AudioSource.UNPROCESSED: return "UNPROCESSED";
            default: return String.valueOf(audioSource);
        }
    }
}
