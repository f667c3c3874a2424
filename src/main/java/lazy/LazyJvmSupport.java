package lazy;

/**
 * Adds no members to LazyFactory beyond a public no-argument constructor.
 */
class LazyJvmSupport extends LazyFactory {

    // region Constructors

    public LazyJvmSupport() {
        super();
    }

    // endregion

}
