/*
 * Adapts an IterableSource to Iterable so it works in for-each loops. Each iterator() call builds
 * a new SourceIterator over the same source.
 */
package sequences;

import iterables.IterableSource;
import iterables.SourceIterator;

import java.util.Iterator;

public final class SequenceIterable implements Iterable {
    public final IterableSource source;

    public SequenceIterable(IterableSource source) {
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        return new SourceIterator(this.source);
    }
}
