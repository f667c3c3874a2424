/*
 * Declares a collection whose match groups can be fetched by group index.
 */
package kotlin.text;

import java.util.Collection;

public interface c_2 extends Collection, vi.a_2 {
    MatchGroup get(int index);
}
