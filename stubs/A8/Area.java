/* Stand-in for the baby scale's device library (Bluetooth LE, not served by any registry): the area the scale corrects its reading for. */
package A8;

public enum Area {
    NONE, HOKKAIDO, HONSHU, KYUSHU, OKINAWA
}
