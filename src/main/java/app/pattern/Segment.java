/*
 * Holds a pair of RSS data characters and a finder pattern; the second character is null for the
 * final segment, which isLast reports. Equality and hashing compare all three fields through
 * null-safe Objects calls, and toString prints the finder pattern's value or "null".
 */
package app.pattern;

import java.util.Objects;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;

final class Segment {
  private final DataCharacter first;
  private final DataCharacter second;
  private final FinderPattern info;

  Segment(DataCharacter first, DataCharacter second, FinderPattern info) {
    this.first = first;
    this.second = second;
    this.info = info;
  }

  FinderPattern getInfo() {
    return info;
  }

  DataCharacter getFirst() {
    return first;
  }

  DataCharacter getSecond() {
    return second;
  }

  boolean isLast() {
    return second == null;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Segment)) {
      return false;
    }
    Segment that = (Segment) o;
    return Objects.equals(this.first, that.first)
        && Objects.equals(this.second, that.second)
        && Objects.equals(this.info, that.info);
  }

  @Override
  public int hashCode() {
    // XORs the three field hashes, with 0 for a null field, so segments that are equal hash alike.
    return Objects.hashCode(first)
        ^ Objects.hashCode(second)
        ^ Objects.hashCode(info);
  }

  @Override
  public String toString() {
    return "[ " + first + " , " + second + " : "
        + (info == null ? "null" : info.getValue()) + " ]";
  }
}
