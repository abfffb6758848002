/*
 * Lets the floating bubble be dragged around the screen and starts a screenshot when it is tapped.
 * ACTION_DOWN records the window position and the raw touch point. ACTION_MOVE shifts the window
 * by the finger's travel. ACTION_UP on a tap makes sure capture is running, fits the
 * VirtualDisplay and ImageReader to the current screen size, hides the bubble and posts
 * BubbleRunnable action 1 after 80 ms.
 */
package app.listeners;

import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.velrevo.snipper.FloatingBubbleService;
import com.velrevo.snipper.MainActivity;

import capture.ScreenCaptureHolder;

/**
 * The start fields keep one gesture's state between callbacks. dragged is true from ACTION_DOWN
 * until the finger passes the 12 px slop, and ACTION_UP starts a capture only while it is still
 * true.
 */
public final class BubbleTouchListener implements View.OnTouchListener {
    public final FloatingBubbleService service;
    public int startParamX;
    public int startParamY;
    public float startRawX;
    public float startRawY;
    public boolean dragged;

    public BubbleTouchListener(FloatingBubbleService floatingBubbleService) {
        this.service = floatingBubbleService;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View v, MotionEvent event) {
        // Calling getClass() only forces a NullPointerException if event is null.
        event.getClass();
        int action = event.getAction();
        FloatingBubbleService service = this.service;
        if (action == MotionEvent.ACTION_DOWN) {
            WindowManager.LayoutParams layoutParams = service.layoutParams;
            if (layoutParams != null) {
                this.startParamX = layoutParams.x;
                this.startParamY = layoutParams.y;
                this.startRawX = event.getRawX();
                this.startRawY = event.getRawY();
                // Returning true claims the gesture, so the later move and up events are delivered
                // here too.
                this.dragged = true;
                return true;
            }
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("params");
            throw null;
        } else if (action == MotionEvent.ACTION_UP) {
            // An ACTION_UP after a drag, or while a screenshot is still in progress, is consumed
            // and does nothing.
            if (!this.dragged || service.screenshotPending) {
                return true;
            }
            // If the projection is gone, consent stored in ScreenCaptureHolder restarts capture
            // without prompting; a resultCode of 0 means nothing is stored.
            if (service.mediaProjection == null || service.virtualDisplay == null) {
                int i = ScreenCaptureHolder.resultCode;
                Intent intent = ScreenCaptureHolder.resultIntent;
                if (i != 0 && intent != null) {
                    service.startCapture(i, intent);
                }
            }
            // If there is still no projection, consent is missing or startCapture did not set up
            // capture, so MainActivity is opened with REQUEST_SCREEN_CAPTURE.
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service.
            if (service.mediaProjection == null || service.virtualDisplay == null) {
                FloatingBubbleService.captureActive = false;
                Toast.makeText(service, "Screen capture permission required", 0).show();
                Intent intent2 = new Intent(service, MainActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent2.putExtra("REQUEST_SCREEN_CAPTURE", true);
                service.startActivity(intent2);
                return true;
            }
            kotlin.Triple<Integer, Integer, Integer> metrics = service.getScreenMetrics();
            int width = metrics.getFirst().intValue();
            int height = metrics.getSecond().intValue();
            int density = metrics.getThird().intValue();
            // After a rotation or other display change, the old reader is unhooked and closed
            // before a new one of the new size (at most 3 images) is attached. For example, going
            // from 1080x2400 to 2400x1080 gives a 2400x1080 reader and display.
            if (width != service.screenWidth || height != service.screenHeight || density != service.screenDensity) {
                service.screenWidth = width;
                service.screenHeight = height;
                service.screenDensity = density;
                try {
                    ImageReader imageReader = service.imageReader;
                    if (imageReader != null) {
                        imageReader.setOnImageAvailableListener(null, null);
                    }
                    ImageReader imageReader2 = service.imageReader;
                    if (imageReader2 != null) {
                        imageReader2.close();
                    }
                    ImageReader reader = ImageReader.newInstance(width, height, 1, 3);
                    reader.getClass();
                    service.imageReader = reader;
                    VirtualDisplay virtualDisplay = service.virtualDisplay;
                    if (virtualDisplay != null) {
                        virtualDisplay.resize(width, height, density);
                    }
                    VirtualDisplay virtualDisplay2 = service.virtualDisplay;
                    if (virtualDisplay2 != null) {
                        virtualDisplay2.setSurface(reader.getSurface());
                    }
                    Log.d("FloatingBubbleService", "Updated VirtualDisplay to " + width + "x" + height + " @ " + density + "dpi");
                } catch (Exception e) {
                    Log.e("FloatingBubbleService", "Error updating display dimensions", e);
                }
            }
            View view = service.bubbleView;
            if (view != null) {
                // The bubble is hidden (8 is View.GONE) and the screenshot is delayed 80 ms so the
                // bubble is not in the captured frame.
                view.setVisibility(8);
            }
            service.mainHandler.postDelayed(new BubbleRunnable(service, 1), 80L);
            return true;
        } else if (action != MotionEvent.ACTION_MOVE) {
            return false;
        } else {
            // Raw screen coordinates are used because the view moves with the window under the
            // finger, which would shift view-relative positions.
            int dx = (int) (event.getRawX() - this.startRawX);
            int dy = (int) (event.getRawY() - this.startRawY);
            // Movement beyond the touch slop turns the tap into a drag
            if (Math.abs(dx) > 12 || Math.abs(dy) > 12) {
                this.dragged = false;
            }
            WindowManager.LayoutParams layoutParams2 = service.layoutParams;
            if (layoutParams2 == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("params");
                throw null;
            }
            // For example, an ACTION_DOWN with the window at (100, 200) and a move of (+30, -5)
            // puts the window at (130, 195), and since 30 > 12 the gesture no longer counts as a
            // tap.
            layoutParams2.x = this.startParamX + dx;
            layoutParams2.y = this.startParamY + dy;
            ViewManager windowManager = service.windowManager;
            if (windowManager != null) {
                windowManager.updateViewLayout(service.bubbleView, layoutParams2);
                return true;
            }
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("windowManager");
            throw null;
        }
    }
}
