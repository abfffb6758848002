package sequences;

import androidx.fragment.app.o_2;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class ConsumableSequence implements Sequence {
    public final AtomicReference sourceRef;

    public ConsumableSequence(SourceSequence source) {
        this.sourceRef = new AtomicReference(source);
    }

    @Override
    public final Iterator iterator() {
        // getAndSet(null) hands the source to exactly one caller, even across threads.
        Sequence sequence = (Sequence) this.sourceRef.getAndSet(null);
        if (sequence != null) {
            return sequence.iterator();
        }
        // Every later call ends here.
        o_2.o("This sequence can be consumed only once.");
        return null;
    }
}
