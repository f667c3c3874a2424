package constraints

/**
 * Constraints can be in one of 2 States:
 *  - Constraints have been met
 *  - Constraints have not been met, with an integer [ConstraintsNotMet.reason]
 */
sealed class ConstraintsState {
    /**
     * Singleton; there is no reason to carry, so every met state is the same object.
     */
    object ConstraintsMet : ConstraintsState()
    /**
     * A data class, so two not-met states with the same reason compare equal.
     */
    data class ConstraintsNotMet(val reason: Int) : ConstraintsState()
}
