/*
 * Wraps each connection passed to bindService in a Guard stored in a static map under the caller's
 * connection, so unbindService can find it, mark it unbound and pass it on, after which its
 * callbacks are dropped.
 */
package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * As on a device, a service connection that was unbound gets no more callbacks (Robolectric still
 * delivers the connect that it posted at bind time, e.g. to an activity destroyed by a recreate).
 */
@Implements(className = "android.app.ContextImpl")
public class HostContextImpl extends ShadowContextImpl {

    /**
     * Shared by all shadow instances; binding the same connection again replaces its earlier Guard
     * here.
     */
    private static final Map<ServiceConnection, Guard> guards = new HashMap<>();

    @Override
    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        Guard guard = new Guard(conn);
        synchronized (guards) {
            guards.put(conn, guard);
        }
        return super.bindService(intent, guard, flags);
    }

    @Override
    @Implementation
    protected void unbindService(ServiceConnection conn) {
        Guard guard;
        synchronized (guards) {
            guard = guards.remove(conn);
        }
        if (guard != null) guard.unbound = true;
        // The superclass registered the Guard rather than conn, so the Guard must be passed to
        // match; with no Guard, conn goes through as given.
        super.unbindService(guard != null ? guard : conn);
    }

    private static class Guard implements ServiceConnection {
        final ServiceConnection conn;
        /**
         * Volatile so that a flag set during unbind is visible to callbacks running on another
         * thread.
         */
        volatile boolean unbound;

        Guard(ServiceConnection conn) {
            this.conn = conn;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!unbound) conn.onServiceConnected(name, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (!unbound) conn.onServiceDisconnected(name);
        }
    }
}
