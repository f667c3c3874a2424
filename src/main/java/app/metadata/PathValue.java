/*
 * Exposes a path string and its associated value through getters.
 */
package app.metadata;

public interface PathValue {
	public String getPath();
	public String getValue();
}
