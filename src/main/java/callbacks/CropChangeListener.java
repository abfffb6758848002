package callbacks;

import android.graphics.RectF;

/**
 * Told of the crop box after each drag: the box, or null when it was dropped or reset.
 */
public interface CropChangeListener {
    void onCropChanged(RectF rect);
}
