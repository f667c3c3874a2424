/*
 * Wraps a value given at construction as an already-initialized Lazy. getValue returns it
 * unchanged, isInitialized is always true, and toString prints null as "null".
 */
package lazy;

import java.io.Serializable;

public final class InitializedLazy implements Lazy, Serializable {

    // region Fields

    private final Object value;

    // endregion

    // region Constructors

    public InitializedLazy(Object value) {
        this.value = value;
    }

    // endregion

    // region Lazy implementation

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }

    // endregion

}
