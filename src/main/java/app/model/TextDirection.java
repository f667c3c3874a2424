/*
 * Three text directions, each returning a fixed numeric code from getValue; fromValue maps 1 and 2
 * back to LEFT_TO_RIGHT and RIGHT_TO_LEFT, and any other double, including 0 or NaN, to
 * NONE_DIRECTION.
 */
package app.model;

public enum TextDirection {

    NONE_DIRECTION {
        @Override
        public double getValue() {
            return 0;
        }
    },
    LEFT_TO_RIGHT {
        @Override
        public double getValue() {
            return 1;
        }
    },
    RIGHT_TO_LEFT {
        @Override
        public double getValue() {
            return 2;
        }
    };

    /**
     * 方向を表す数値
     *
     * @return 数値
     */
    public abstract double getValue();

    public static TextDirection fromValue(double value) {
        if (value == 1d) {
            return LEFT_TO_RIGHT;
        }
        if (value == 2d) {
            return RIGHT_TO_LEFT;
        }
        return NONE_DIRECTION;
    }

}
