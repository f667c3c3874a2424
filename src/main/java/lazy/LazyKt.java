/*
 * Static entry point that passes the initializer to LazyFactory.lazy and returns its Lazy.
 */
package lazy;

import kotlin.jvm.functions.Function0;

public abstract class LazyKt extends LazyJvmSupport {

    // region Static Methods

    public static Lazy lazy(Function0 initializer) {
        return LazyFactory.lazy(initializer);
    }

    // endregion

}
