/*
 * Shared UTF-8 charset, looked up by name once when the class loads.
 */
package ad.engine;

import java.nio.charset.Charset;

public abstract class Encodings {
    public static final Charset UTF8 = Charset.forName("UTF-8");
}
