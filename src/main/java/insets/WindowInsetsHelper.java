package insets;

import android.view.Window;

import androidx.core.view.WindowCompat;

/**
 * Lets a window lay its content out behind the system bars.
 */
public final class WindowInsetsHelper {
    public static void setDecorFitsSystemWindows(Window window, boolean fits) {
        WindowCompat.setDecorFitsSystemWindows(window, fits);
    }
}
