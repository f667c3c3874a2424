/*
 * Holds a copy of a list of items along with a count and a closed flag. Equality and hashing use
 * the items and the closed flag but not count, while matchesItems compares the items alone.
 */
package app.pattern;

import java.util.ArrayList;
import java.util.List;

final class Sequence2 {
  private final List items;
  private final int count;
  private final boolean closed;

  Sequence2(List items, int count, boolean closed) {
    // Because the list is copied, later changes to the caller's list do not reach this object.
    this.items = new ArrayList<>(items);
    this.count = count;
    this.closed = closed;
  }

  List getItems() {
    return items;
  }

  int getCount() {
    return count;
  }

  boolean matchesItems(List foundPattern) {
    return items.equals(foundPattern);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Sequence2)) {
      return false;
    }
    Sequence2 that = (Sequence2) o;
    return this.items.equals(that.items) && this.closed == that.closed;
  }

  @Override
  public int hashCode() {
    return items.hashCode() ^ Boolean.valueOf(closed).hashCode();
  }

  @Override
  public String toString() {
    return "{ " + items + " }";
  }
}
