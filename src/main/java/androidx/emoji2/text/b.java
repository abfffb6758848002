package androidx.emoji2.text;

import android.view.WindowManager;

/**
 * Window helpers of the crop screen.
 */
public final class b {
    /** Lets the window extend into the display cutout on the short edges (API 28+). */
    public static void p(WindowManager.LayoutParams lp) {
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
