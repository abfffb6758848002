/*
 * Checks several helpers under Robolectric. These are dropping from a list-backed sequence and the
 * list types toList returns, a sequence that may be iterated once, and read-only iterators over an
 * indexed source and an array. Also covered are ShadowRenderer's colour fade, CropOverlayView from
 * each constructor driven by touch, and CropSelectionListener's element formatting.
 */
package sequences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.listeners.CropSelectionListener;
import collections.RandomAccessList;
import com.velrevo.snipper.CropOverlayView;
import iterables.IterableSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import kotlin.collections.EmptyList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import shadow.ShadowRenderer;

/** The public parts of the first commit that the screens don't use. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    /**
     * Wraps items in SourceSequence(1, ...), skips count elements with DropSequence and collects
     * what is left.
     */
    private static List drop(List items, int count) {
        return SequencesKt.toList(new DropSequence(new SourceSequence(1, items), count));
    }

    private static final IterableSource AB = new IterableSource() {
        public int getSize() { return 2; }
        // Each index gives a one-letter string, "a" then "b".
        public Object get(int index) { return "ab".substring(index, index + 1); }
    };

    @Test
    public void dropAndToList() {
        assertEquals(List.of(4, 5), drop(List.of(1, 2, 3, 4, 5), 3));
        // The list type follows what is left: two elements give an ArrayList, one gives a
        // singleton list and none gives the shared EmptyList.
        assertEquals(ArrayList.class, drop(List.of(1, 2), 0).getClass());
        assertEquals(Collections.singletonList(2).getClass(), drop(List.of(1, 2), 1).getClass());
        assertSame(EmptyList.INSTANCE, drop(List.of(1, 2), 5));
        // A negative count fails with this message even when the list is empty.
        assertEquals("count must be non-negative, but was -2.",
                assertThrows(IllegalArgumentException.class, () -> drop(List.of(), -2)).getMessage());

        // The source reads a one-shot iterator, and once toList has used it, another iterator()
        // call throws.
        ConsumableSequence once = new ConsumableSequence(new SourceSequence(0, List.of(7).iterator()));
        assertEquals(List.of(7), SequencesKt.toList(once));
        assertEquals("This sequence can be consumed only once.",
                assertThrows(IllegalStateException.class, once::iterator).getMessage());
    }

    @Test
    public void readOnlyIterators() {
        Iterator first = new SequenceIterable(AB).iterator();
        assertEquals("a", first.next());
        // A second SequenceIterable over the same AB starts at "a" again while the first is at
        // "b", so positions are not shared.
        Iterator second = new SequenceIterable(AB).iterator();
        assertEquals("a", second.next());
        assertEquals("b", first.next());
        assertFalse(first.hasNext());
        assertThrows(NoSuchElementException.class, first::next);
        assertThrows(UnsupportedOperationException.class, first::remove);

        ReadOnlyIterator array = new ReadOnlyIterator(new Object[] {"x"});
        assertEquals("x", array.next());
        assertThrows(NoSuchElementException.class, array::next);
        // The failed next leaves position at 1, the array length.
        assertEquals(1, array.position);
        assertThrows(UnsupportedOperationException.class, array::remove);
    }

    @Test
    public void shadowRendererFadesItsColour() {
        ShadowRenderer renderer = new ShadowRenderer();
        assertEquals(0x44000000, renderer.startAlpha);
        // setBaseColor keeps the colour's RGB and sets its alpha to 0x44, 0x14 and 0x00 along the
        // fade. Before any call the start is 0x44 over black, and the paint takes the start
        // colour.
        renderer.setBaseColor(0xFF336699);
        assertEquals(0x44336699, renderer.startAlpha);
        assertEquals(0x14336699, renderer.midAlpha);
        assertEquals(0x00336699, renderer.endAlpha);
        assertEquals(0x44336699, renderer.shadowPaint.getColor());
    }

    @Test
    public void cropViewFromCode() {
        Context context = RuntimeEnvironment.getApplication();
        RectF[] told = {new RectF()};
        // Each of the four constructors goes through the same drag, draw and reset.
        for (CropOverlayView view : new CropOverlayView[] {new CropOverlayView(context), new CropOverlayView(context, null),
                new CropOverlayView(context, null, 0), new CropOverlayView(context, null, 0, 6, null)}) {
            // layout gives the view a 200 × 200 size, so the touches below land inside it.
            view.layout(0, 0, 200, 200);
            view.setOnCropChangedListener(rect -> told[0] = rect);
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 110, 60, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 110, 60, 0));
            // A drag from (10, 10) to (110, 60) is reported as the rectangle with those corners.
            assertEquals(new RectF(10, 10, 110, 60), told[0]);
            view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
            // reset clears the selection and reports null to the listener.
            view.reset();
            assertNull(view.getCropRect());
            assertNull(told[0]);
        }
    }

    @Test
    public void collectionElementsPrint() {
        kotlin.collections.AbstractCollection<Object> self = new kotlin.collections.AbstractCollection<Object>() {
            public int getSize() { return 0; }
            public Iterator<Object> iterator() { return Collections.emptyIterator(); }
        };
        CropSelectionListener format = new CropSelectionListener(1, self);
        // The collection prints as "(this Collection)", other values by their string form and null
        // as "null".
        assertEquals("(this Collection)", format.invoke(self));
        assertEquals("5", format.invoke(5));
        assertEquals("null", format.invoke(null));
    }
}
