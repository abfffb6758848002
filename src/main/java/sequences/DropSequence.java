/*
 * Sequence that skips the first count elements of another sequence. The skipping happens lazily in
 * ReadOnlyIterator on the first hasNext or next. A negative count is rejected at construction, and
 * a count of 0 passes every element through.
 */
package sequences;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class DropSequence implements Sequence {
    public final int count;
    public final Sequence sequence;

    public DropSequence(Sequence sequence, int count) {
        this.sequence = sequence;
        this.count = count;
        if (count < 0) {
            StringBuilder stringBuilder = new StringBuilder("count must be non-negative, but was ");
            stringBuilder.append(count);
            stringBuilder.append('.');
            throw new IllegalArgumentException(stringBuilder.toString().toString());
        }
    }

    @Override
    public final Iterator iterator() {
        return new ReadOnlyIterator(this);
    }
}
