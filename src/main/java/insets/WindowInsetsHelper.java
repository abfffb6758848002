package insets;

import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;

/**
 * Lets a window lay its content out behind the system bars and the display cutout.
 */
public final class WindowInsetsHelper {
    public static void setDecorFitsSystemWindows(Window window, boolean fits) {
        WindowCompat.setDecorFitsSystemWindows(window, fits);
    }

    /** Lets the window extend into the display cutout on the short edges (API 28+). */
    public static void setShortEdgesCutoutMode(WindowManager.LayoutParams lp) {
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
