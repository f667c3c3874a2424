/*
 * Abstract base type with no members, state or behavior.
 */
package app.common;

public abstract class UnitsBase {
}
