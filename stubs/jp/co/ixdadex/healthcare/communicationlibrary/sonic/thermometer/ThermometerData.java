// Stand-in for the sound-link thermometer library's device side: one transmission of the thermometer.
// bodyTemp holds the reading as value x 10^exponent (37.2 is 372 and -1) in its second entry; the
// thermometer shows H above 42.0 and L below 32.0, its range.
package jp.co.ixdadex.healthcare.communicationlibrary.sonic.thermometer;

import java.math.BigDecimal;

public class ThermometerData {

    public static class Value {
        public final int value;
        public final int exponent;

        Value(BigDecimal reading) {
            this.value = reading.unscaledValue().intValue();
            this.exponent = -reading.scale();
        }
    }

    public final Value[] bodyTemp;
    private final BigDecimal reading;

    ThermometerData(BigDecimal reading) {
        this.reading = reading;
        Value value = new Value(reading);
        this.bodyTemp = new Value[] {value, value};
    }

    public boolean isTempHigh() {
        return reading.compareTo(new BigDecimal("42.0")) > 0;
    }

    public boolean isTempLow() {
        return reading.compareTo(new BigDecimal("32.0")) < 0;
    }
}
