/*
 * One iterator class serving three kinds of source, fixed by the constructor used. Kind 0 wraps a
 * dropped sequence's iterator, and position counts the elements still to skip. Kind 1 reads a
 * RandomAccessList and kind 2 an array, with position as the next index. remove throws for every
 * kind.
 */
package sequences;

import collections.RandomAccessList;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ReadOnlyIterator implements Iterator {
    public final int kind;
    public final Object source;
    public int position;

    public ReadOnlyIterator(DropSequence dropSequence) {
        this.kind = 0;
        this.source = dropSequence.sequence.iterator();
        this.position = dropSequence.count;
    }

    @Override
    public final boolean hasNext() {
        switch (this.kind) {
            case 0:
                Iterator iterator = (Iterator) this.source;
                // Skipping runs on the first hasNext or next; once position reaches 0 the loop
                // does nothing. Example: count 2 over a, b, c skips a and b, and next then returns
                // c. If the source is shorter than count, skipping stops at its end and hasNext
                // returns false.
                while (this.position > 0 && iterator.hasNext()) {
                    iterator.next();
                    this.position--;
                }
                return iterator.hasNext();
            case 1:
                return this.position < ((RandomAccessList) this.source).getSize();
            default:
                return this.position < ((Object[]) this.source).length;
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            case 1:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    /**
     * position starts at 0, the first index.
     */
    public ReadOnlyIterator(RandomAccessList randomAccessList) {
        this.kind = 1;
        this.source = randomAccessList;
    }

    @Override
    public final Object next() {
        switch (this.kind) {
            case 0:
                Iterator iterator = (Iterator) this.source;
                while (this.position > 0 && iterator.hasNext()) {
                    iterator.next();
                    this.position--;
                }
                // An exhausted source's own next throws, and that exception propagates unchanged.
                return iterator.next();
            case 1:
                // Checking bounds first makes reading past the end raise NoSuchElementException,
                // whatever get would do.
                if (hasNext()) {
                    RandomAccessList randomAccessList = (RandomAccessList) this.source;
                    int index = this.position;
                    this.position = index + 1;
                    return randomAccessList.get(index);
                }
                throw new NoSuchElementException();
            default:
                try {
                    // The index is advanced before the access, so a failed access steps it back
                    return ((Object[]) this.source)[this.position++];
                } catch (ArrayIndexOutOfBoundsException e) {
                    this.position--;
                    // Restoring the index keeps it at the array length, so hasNext stays false and
                    // later calls fail the same way.
                    throw new NoSuchElementException(e.getMessage());
                }
        }
    }

    public ReadOnlyIterator(Object[] array) {
        this.kind = 2;
        this.source = array;
    }
}
