/*
 * Starts a StringBuilder with the given text so callers can chain appends.
 */
package app.ad;

public abstract class TextBuilder {
    public static StringBuilder withText(String codeNotFound) {
        return new StringBuilder().append(codeNotFound);
    }
}
