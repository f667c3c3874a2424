// Stand-in for the sound-link thermometer library's device side: what a measurement records about the
// microphone and its result, as AudioRecorder and SafeDeviceListener fill it.
package jp.co.ixdadex.healthcare.communicationlibrary.sonic.tracking;

public class TrackingData extends BaseTrackingData {

    public static class Sonic extends BaseTrackingData {

        public static class Android extends BaseTrackingData {
            public String audioSource;
            public boolean supportUnprocessed;
            public boolean supportNearUltrasound;
        }

        public static class Result extends BaseTrackingData {
            public String status;
            public int errorCode;
            public String errorDetail;
        }

        public final Android android = new Android();
        public final Result result = new Result();
    }

    public final Sonic sonic = new Sonic();
}
