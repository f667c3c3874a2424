/*
 * Tri-state setting with integer codes: 0 unspecified, 1 false, 2 true.
 */
package app.ad;

public enum ThreeStateSetting {
    UNSPECIFIED(0),
    FALSE(1),
    TRUE(2);

    public final int value;

    ThreeStateSetting(int v) { value = v; }
}
