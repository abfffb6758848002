/*
 * Forwards each frame from the screen-capture ImageReader to
 * FloatingBubbleService.handleImageAvailable, along with the pendingRef flag, the CaptureTimeout
 * and the reader that BubbleRunnable created for the same screenshot attempt.
 */
package app.listeners;

import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

import com.velrevo.snipper.FloatingBubbleService;

public final class BubbleImageListener implements ImageReader.OnImageAvailableListener {
    public final kotlin.jvm.internal.Ref.BooleanRef pendingRef;
    public final FloatingBubbleService owner;
    public final CaptureTimeout pending;
    public final ImageReader imageReader;

    public BubbleImageListener(kotlin.jvm.internal.Ref.BooleanRef pendingRef, FloatingBubbleService service, CaptureTimeout pending, ImageReader imageReader) {
        this.pendingRef = pendingRef;
        this.owner = service;
        this.pending = pending;
        this.imageReader = imageReader;
    }

    @Override // android.media.ImageReader.OnImageAvailableListener
    public final void onImageAvailable(ImageReader img) {
        kotlin.jvm.internal.Ref.BooleanRef pendingRef = this.pendingRef;
        FloatingBubbleService service = this.owner;
        CaptureTimeout pending = this.pending;
        ImageReader imageReader = this.imageReader;
        // acquireLatestImage returns the newest queued frame; a null means no frame is ready yet,
        // and the next callback tries again. Exceptions from the reader are logged, not rethrown.
        try {
            Image image = img.acquireLatestImage();
            if (image == null) {
                return;
            }
            FloatingBubbleService.handleImageAvailable(pendingRef, service, pending, imageReader, image);
        } catch (Exception e) {
            Log.e("FloatingBubbleService", "Error acquiring image from reader", e);
        }
    }
}
