/*
 * Stand-in for the baby scale's device library (Bluetooth LE, not served by any registry): the
 * pairing side. No Bluetooth: it "connects" to the stand-in scale of scaledevice.ScaleMemory, which
 * keeps the user numbers and the area it is given.
 */
package A8;

import android.content.Context;

import java.util.List;

import B8.UserInformationSaveListener;
import app.model.Baby;
import d9.UserInformation;
import scaledevice.ScaleMemory;

public class DeviceManager {

    public interface DeviceStateListener {
        void onDeviceConnected();

        void onDeviceDisconnected();

        void onDeviceConnectFailed();
    }

    public interface DeviceConnectionListener extends DeviceStateListener {
        void onUpdateComplete();
    }

    private final Context context;
    private Area area = Area.NONE;
    private DeviceStateListener listener;

    public DeviceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setArea(Area area) {
        this.area = area;
    }

    /** Pairing: the scale in pairing mode answers whether paired or not. */
    public void attachListener(DeviceStateListener listener) {
        this.listener = listener;
        ScaleMemory.later(() -> {
            if (this.listener != null) this.listener.onDeviceConnected();
        });
    }

    /** Connects to the paired scale to read its user numbers. */
    public void retrieve(DeviceStateListener listener) {
        this.listener = listener;
        connectPaired(null);
    }

    /** Connects to the paired scale and sends the area again. */
    public void updateInformations(DeviceConnectionListener listener) {
        this.listener = listener;
        connectPaired(() -> {
            ScaleMemory.saveArea(context, area.name());
            listener.onUpdateComplete();
        });
    }

    private void connectPaired(Runnable then) {
        ScaleMemory.later(() -> {
            DeviceStateListener l = this.listener;
            if (l == null) return;
            if (!ScaleMemory.isPaired(context)) {
                l.onDeviceConnectFailed();
                return;
            }
            l.onDeviceConnected();
            if (then != null) then.run();
        });
    }

    public List<UserInformation> loadUserInformationList() {
        return ScaleMemory.users(context);
    }

    public void saveUserInformation(Baby baby, UserInformation userInformation, int index) {
        UserInformation saved = new UserInformation(baby.getBabyIdValue(), baby.getBirthdayValue());
        ScaleMemory.saveUser(context, index, saved);
        if (area != Area.NONE) ScaleMemory.saveArea(context, area.name());
        ScaleMemory.later(() -> {
            if (listener instanceof UserInformationSaveListener) {
                ((UserInformationSaveListener) listener).onUserInformationSaved(saved, index);
            }
        });
    }

    public void deleteUserInformation(int index) {
        ScaleMemory.saveUser(context, index, new UserInformation(null, 0));
    }

    public void disconnect() {
        listener = null;
    }

    public void release() {
        listener = null;
    }
}
