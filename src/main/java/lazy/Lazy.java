package lazy;

/**
 * Holds a value; isInitialized reports whether that value is already available.
 */
public interface Lazy {

    // region Properties

    Object getValue();

    boolean isInitialized();

    // endregion

}
