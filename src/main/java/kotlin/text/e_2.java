/*
 * Turns java.util.regex Matcher results into d_2-based MatchResult objects, or null when the
 * pattern fails. Also passes a group's start and end offsets to yi.b_2 to get an IntRange.
 */
package kotlin.text;

import java.util.regex.Matcher;

import kotlin.ranges.IntRange;

public abstract class e_2 {
    public static final MatchResult a(Matcher matcher, int i, CharSequence sequence) {
        return d(matcher, i, sequence);
    }

    public static final MatchResult b(Matcher matcher, CharSequence sequence) {
        return e(matcher, sequence);
    }

    public static final IntRange c(java.util.regex.MatchResult result, int i) {
        return f(result, i);
    }

    // マッチしない場合は null
    private static final MatchResult d(Matcher matcher, int i, CharSequence sequence) {
        // find(i) resets the matcher and searches from index i, throwing IndexOutOfBoundsException
        // when i is outside the input.
        return !matcher.find(i) ? null : new d_2(matcher, sequence);
    }

    // 全体が一致しない場合は null
    private static final MatchResult e(Matcher matcher, CharSequence sequence) {
        return !matcher.matches() ? null : new d_2(matcher, sequence);
    }

    private static final IntRange f(java.util.regex.MatchResult result, int i) {
        return yi.b_2.i(result.start(i), result.end(i));
    }
}
