package capture;

import android.content.Intent;
import android.graphics.Bitmap;

import java.util.Collections;
import java.util.List;

/**
 * Process-wide holder for the screen-capture consent and the last captured screenshot, which are
 * too large or too short-lived to pass through intents.
 */
public class ScreenCaptureHolder {
    /** The last screenshot, read by the crop screen. */
    public static Bitmap capturedBitmap;
    /** The consent result code and data; 0 and null when none is kept. */
    public static int resultCode;
    public static Intent resultIntent;

    /** A read-only list of one element. */
    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }
}
