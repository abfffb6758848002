package iterables;

import collections.RandomAccessList;

/**
 * Items that a SequenceIterable hands out, read by index.
 */
public interface IterableSource extends RandomAccessList {
}
