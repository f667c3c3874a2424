/* Stand-in for the Five ad SDK internals (the app keeps a copy of its public classes in app/ad): plain, shows and sends nothing. */
package util;

import java.util.ArrayList;

public final class ListenerList extends ArrayList<Object> {
}
