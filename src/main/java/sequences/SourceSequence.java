/*
 * Sequence over either an existing iterator (kind 0) or a List (any other kind). The iterator is
 * returned as is, so every call hands back the same, possibly partly consumed, iterator. A List
 * gets a fresh iterator on each call.
 */
package sequences;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import java.util.List;

public final class SourceSequence implements Sequence {
    public final int kind;
    public final Object source;

    public SourceSequence(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        switch (this.kind) {
            case 0:
                return (Iterator) this.source;
            default:
                return ((List) this.source).iterator();
        }
    }
}
