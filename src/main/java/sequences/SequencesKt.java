/*
 * Collects a sequence into a list whose shape depends on the element count: the shared EmptyList
 * for none, ScreenCaptureHolder.listOf for exactly one, and an ArrayList otherwise. It iterates
 * only once, so a ConsumableSequence can be collected just one time.
 */
package sequences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import capture.ScreenCaptureHolder;
import kotlin.collections.EmptyList;
import kotlin.sequences.Sequence;

public abstract class SequencesKt extends SequencesBase {
    public static List toList(Sequence sequence) {
        Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return EmptyList.INSTANCE;
        }

        Object object = it.next();
        if (!it.hasNext()) {
            return ScreenCaptureHolder.listOf(object);
        }

        ArrayList list = new ArrayList();
        list.add(object);
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }

}
