package lazy;

import kotlin.Pair;

public abstract class TuplesKt {

    // region Static Methods

    public static final Pair pair(Object A, Object B) {
        // Builds a kotlin Pair with A as the first element and B as the second.
        return new Pair(A, B);
    }

    // endregion

}
