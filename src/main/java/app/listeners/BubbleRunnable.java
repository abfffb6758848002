/*
 * Runs one of three jobs posted to the service's main handler, chosen by action: 0 shows the
 * bubble again, 1 takes a screenshot, and any other value reports that the capture session ended.
 * BubbleTouchListener posts action 1 80 ms after hiding the bubble. It sets screenshotPending,
 * drains stale frames, arms a 1500 ms CaptureTimeout and installs a BubbleImageListener. A frame
 * then goes to handleImageAvailable and the timeout goes to CaptureTimeout, and both share the
 * same pendingRef and runnable.
 */
package app.listeners;

import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.velrevo.snipper.FloatingBubbleService;

public final class BubbleRunnable implements Runnable {
    public final int action;
    public final FloatingBubbleService service;

    public BubbleRunnable(FloatingBubbleService floatingBubbleService, int i) {
        this.action = i;
        this.service = floatingBubbleService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        FloatingBubbleService service = this.service;
        switch (i) {
            case 0:
                View view = service.bubbleView;
                if (view != null) {
                    view.setVisibility(0);
                    return;
                }
                return;
            case 1:
                Handler handler = service.mainHandler;
                // screenshotPending stops a second tap from starting an overlapping capture. It is
                // set before any work, and this method clears it only when there is no reader.
                if (!service.screenshotPending) {
                    service.screenshotPending = true;
                    ImageReader reader = service.imageReader;
                    // Without a reader there is nothing to capture, so the flag is undone and the
                    // hidden bubble (0 is View.VISIBLE) is shown again.
                    if (reader == null) {
                        service.screenshotPending = false;
                        View view2 = service.bubbleView;
                        if (view2 != null) {
                            view2.setVisibility(0);
                            return;
                        }
                        return;
                    }
                    // Drop frames already queued so the capture reflects the screen without the bubble
                    try {
                        while (true) {
                            Image stale = reader.acquireLatestImage();
                            if (stale != null) {
                                stale.close();
                            } else {
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                    kotlin.jvm.internal.Ref.BooleanRef pendingRef = new kotlin.jvm.internal.Ref.BooleanRef();
                    CaptureTimeout pending = new CaptureTimeout(pendingRef, service, reader, 1);
                    // The listener gets the same pendingRef and timeout runnable, so the frame
                    // path and the timeout path act on one attempt.
                    handler.postDelayed(pending, 1500L);
                    reader.setOnImageAvailableListener(new BubbleImageListener(pendingRef, service, pending, reader), handler);
                    try {
                        // If a frame is already queued after the drain, it is used directly.
                        // Otherwise the VirtualDisplay is resized to the stored metrics and
                        // pointed at the reader's surface again, so a new frame can reach the
                        // listener.
                        Image current = reader.acquireLatestImage();
                        if (current != null) {
                            FloatingBubbleService.handleImageAvailable(pendingRef, service, pending, reader, current);
                            return;
                        }
                        VirtualDisplay virtualDisplay = service.virtualDisplay;
                        if (virtualDisplay != null) {
                            virtualDisplay.resize(service.screenWidth, service.screenHeight, service.screenDensity);
                        }
                        VirtualDisplay virtualDisplay2 = service.virtualDisplay;
                        if (virtualDisplay2 != null) {
                            virtualDisplay2.setSurface(reader.getSurface());
                            return;
                        }
                        return;
                    } catch (Exception e2) {
                        Log.w("FloatingBubbleService", "Error refreshing VirtualDisplay surface", e2);
                        return;
                    }
                }
                return;
            default:
                // ProjectionStopCallback posts this action after the projection stops, so the
                // toast is shown from the main handler.
                Toast.makeText(service, "Screen capture session ended", 0).show();
                return;
        }
    }
}
