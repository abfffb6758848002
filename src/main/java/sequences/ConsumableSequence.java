/*
 * Wraps a SourceSequence so it can be iterated only once. iterator() atomically swaps the source
 * for null, so a second call, even one racing the first on another thread, gets an
 * IllegalStateException.
 */
package sequences;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import java.util.concurrent.atomic.AtomicReference;

public final class ConsumableSequence implements Sequence {
    public final AtomicReference sourceRef;

    public ConsumableSequence(SourceSequence source) {
        this.sourceRef = new AtomicReference(source);
    }

    @Override
    public final Iterator iterator() {
        Sequence sequence = (Sequence) this.sourceRef.getAndSet(null);
        if (sequence != null) {
            return sequence.iterator();
        }
        throw new IllegalStateException("This sequence can be consumed only once.");
    }
}
