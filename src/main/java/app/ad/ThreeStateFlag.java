/*
 * Tri-state value with integer codes: 0 unspecified, 1 false, 2 true.
 */
package app.ad;

public enum ThreeStateFlag {
    UNSPECIFIED(0),
    FALSE(1),
    TRUE(2);

    public final int value;

    ThreeStateFlag(int v) {
        value = v;
    }
}
