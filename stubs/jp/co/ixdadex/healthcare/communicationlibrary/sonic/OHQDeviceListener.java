// Stand-in for the sound-link thermometer library's device side (the thermometer maker's SDK, served
// by no registry): the callback for a device's errors, as AudioRecorder and SafeDeviceListener call it.
package jp.co.ixdadex.healthcare.communicationlibrary.sonic;

public interface OHQDeviceListener {
    void onError(long errorCode, Object detail);
}
