package iterables;

import sequences.ReadOnlyIterator;

/**
 * Walks an IterableSource from its first item, read-only.
 */
public final class SourceIterator extends ReadOnlyIterator {
    public SourceIterator(IterableSource source) {
        super(source);
    }
}
