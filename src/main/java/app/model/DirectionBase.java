/*
 * An abstract class with no members, usable only as a common supertype.
 */
package app.model;

public abstract class DirectionBase {

}
