// Stand-in for the sound-link thermometer library's device side: the receiver that decodes the
// thermometer's sound through the microphone. No sound is decoded here: it "hears" the readings that
// the try sets in the system property "sonic.thermometer.readings" (e.g. "37.2,36.5"), one
// transmission per reading in that order, each taken off the list when heard. It keeps listening
// until stopped; with none left it checks again every 500 ms.
package jp.co.ixdadex.healthcare.communicationlibrary.sonic.thermometer;

import android.content.Context;
import android.os.Handler;

import java.math.BigDecimal;

public class ThermometerReceiver {

    public static final String READINGS = "sonic.thermometer.readings";

    private static final ThermometerReceiver instance = new ThermometerReceiver();

    private Handler handler;
    private Runnable listening;
    private double signalLevel;

    public static ThermometerReceiver getInstance() {
        return instance;
    }

    public synchronized void start(Context context, final ThermometerListener listener, Handler handler) {
        stop();
        this.handler = handler;
        this.listening = new Runnable() {
            @Override
            public void run() {
                hear(listener, this);
            }
        };
        handler.post(listening);
    }

    public synchronized void stop() {
        if (listening != null) {
            handler.removeCallbacks(listening);
        }
        listening = null;
        signalLevel = 0;
    }

    public synchronized double getSignalLevel() {
        return signalLevel;
    }

    private void hear(ThermometerListener listener, Runnable task) {
        String reading;
        synchronized (this) {
            if (listening != task) {
                return;
            }
            reading = nextReading();
            if (reading == null) {
                handler.postDelayed(task, 500);
                return;
            }
            signalLevel = 30;
        }
        listener.onReceive(new ThermometerData(new BigDecimal(reading)));
        synchronized (this) {
            // Still listening (the screen kept waiting): the next transmission.
            if (listening == task) {
                handler.post(task);
            }
        }
    }

    private static String nextReading() {
        String readings = System.getProperty(READINGS, "").trim();
        if (readings.isEmpty()) {
            return null;
        }
        String[] parts = readings.split(",", 2);
        System.setProperty(READINGS, parts.length > 1 ? parts[1] : "");
        return parts[0].trim();
    }
}
