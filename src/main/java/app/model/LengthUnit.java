/*
 * Lists the length units with explicit numeric codes, so stored ints map back to constants by
 * value rather than by ordinal, through a linear search over values().
 */
package app.model;

public enum LengthUnit {
    METER(0),
    YARD(1);

    private final int value;

    private LengthUnit(int value) {
        this.value = value;
    }

    public static LengthUnit fromValue(int value) {
        LengthUnit[] types = LengthUnit.values();
        for (LengthUnit type : types) {
            if (type.getValue() == value) {
                return type;
            }
        }
        // 該当する値がなければ既定値を返す
        return METER;
    }

    public int getValue() {
        return value;
    }

}
