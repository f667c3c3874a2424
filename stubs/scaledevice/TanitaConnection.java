/*
 * Stand-in for the baby scale's device library (Bluetooth LE, not served by any registry): the
 * measuring side. No Bluetooth: connect reaches the stand-in scale of ScaleMemory once it is paired
 * and reports the weight that the try set in the system property "babyscale.weight".
 */
package scaledevice;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TanitaConnection {

    public interface Listener {
        void onDeviceConnected();

        void onDeviceDisconnected();

        void onConnectFailed();

        void onClosed();

        void onValuesChanged(int type, int value);

        void onMeasurementReceived(int raw, int lastCnt, int data, boolean isHeight, boolean isPossibleHeight);
    }

    /** The value type of onValuesChanged for a weight in grams. */
    public static final int TYPE_WEIGHT = 0;

    public static final TanitaConnection manager = new TanitaConnection();

    private final List<Listener> listeners = new ArrayList<>();

    public boolean isPaired(Context context) {
        return ScaleMemory.isPaired(context);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Connects to the paired scale; a weight on it is sent as soon as it is connected. */
    public void connect(Context context) {
        ScaleMemory.later(() -> {
            List<Listener> now = new ArrayList<>(listeners);
            if (!ScaleMemory.isPaired(context)) {
                for (Listener l : now) l.onConnectFailed();
                return;
            }
            int grams = ScaleMemory.weightGrams();
            for (Listener l : now) {
                l.onDeviceConnected();
                if (grams < 0) continue;
                l.onValuesChanged(TYPE_WEIGHT, grams);
                l.onMeasurementReceived(grams, 0, grams, false, false);
            }
        });
    }

    public void close() {
        List<Listener> now = new ArrayList<>(listeners);
        listeners.clear();
        for (Listener l : now) l.onClosed();
    }

    public void unpair(Context context) {
        ScaleMemory.prefs(context).edit().clear().apply();
    }
}
