/*
 * Holds the paints and colours used to draw shadows. setBaseColor derives three versions of one
 * colour with alpha 68, 20 and 0, used as start, mid and end shades, and gives the start shade to
 * shadowPaint. The constructor sets the base colour, makes clearPaint fully transparent and
 * prepares fill paints for corners and edges. The static colour arrays start zeroed, and only the
 * gradient position stops are fixed.
 */
package shadow;

import android.graphics.Paint;
import android.graphics.Path;

public final class ShadowRenderer {
    public static final int[] cornerColors = new int[3];
    public static final float[] cornerPositions = {0.0f, 0.5f, 1.0f};
    public static final int[] edgeColors = new int[4];
    public static final float[] edgePositions = {0.0f, 0.0f, 0.5f, 1.0f};
    public final Paint cornerShadowPaint;
    public final Paint edgeShadowPaint;
    public int endAlpha;
    public int midAlpha;
    public final Paint shadowPaint = new Paint();
    public int startAlpha;
    public final Path path = new Path();
    public final Paint clearPaint = new Paint();

    public ShadowRenderer() {
        setBaseColor(-16777216);
        this.clearPaint.setColor(0);
        Paint paint = new Paint(4);
        paint.setStyle(Paint.Style.FILL);
        this.cornerShadowPaint = paint;
        // Copies the corner paint's settings, including its fill style.
        this.edgeShadowPaint = new Paint(paint);
    }

    public final void setBaseColor(int color) {
        // Example: alpha 68 out of 255 is about 27% opacity for the strongest shade.
        this.startAlpha = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 68);
        this.midAlpha = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 20);
        this.endAlpha = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 0);
        this.shadowPaint.setColor(this.startAlpha);
    }
}
