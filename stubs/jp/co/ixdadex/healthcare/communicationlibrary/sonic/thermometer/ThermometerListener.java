// Stand-in for the sound-link thermometer library's device side: what the receiver reports to the screen.
package jp.co.ixdadex.healthcare.communicationlibrary.sonic.thermometer;

import jp.co.ixdadex.healthcare.communicationlibrary.sonic.OHQDeviceListener;

public interface ThermometerListener extends OHQDeviceListener {
    void onReceive(ThermometerData data);
}
