package app.listeners;

import android.media.ImageReader;

import com.velrevo.snipper.FloatingBubbleService;

import kotlin.jvm.internal.Ref;

/**
 * The wait-for-image task of one snip, posted 1.5 s ahead. When no frame has come by then it ends
 * the pending snip: the reader stops listening, the pending flag is cleared and the bubble shows
 * again, so that the next tap works. handleImageAvailable cancels it when a frame comes.
 */
public final class CaptureTimeout implements Runnable {
    public final Ref.BooleanRef finished;
    public final FloatingBubbleService service;
    public final ImageReader reader;
    public final int kind;

    public CaptureTimeout(Ref.BooleanRef finished, FloatingBubbleService service, ImageReader reader, int kind) {
        this.finished = finished;
        this.service = service;
        this.reader = reader;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (finished.element) {
            return;
        }
        // Marked finished, so a frame that still arrives is closed unused.
        finished.element = true;
        reader.setOnImageAvailableListener(null, null);
        service.screenshotPending = false;
        new BubbleRunnable(service, 0).run();
    }
}
