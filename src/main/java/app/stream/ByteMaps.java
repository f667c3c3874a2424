package app.stream;

import java.util.HashMap;

/** Static helper — puts the bytes of two strings into a map under two class keys. */
public abstract class ByteMaps {

    @SuppressWarnings("unchecked")
    public static void putBoth(String firstData, HashMap map, Class firstKey, String secondData, Class secondKey) {
        // Uses the default charset; a null second string leaves the first entry stored.
        map.put(firstKey, firstData.getBytes());
        map.put(secondKey, secondData.getBytes());
    }
}
