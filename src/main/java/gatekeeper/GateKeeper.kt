package gatekeeper

/**
 * The data object that represents a feature GateKeeper.
 */
data class GateKeeper(val name: String, val value: Boolean)
