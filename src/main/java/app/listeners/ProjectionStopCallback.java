/*
 * Handles the system ending the MediaProjection: it releases the service's capture resources, then
 * posts BubbleRunnable action 2 to the main handler, which shows a toast saying the session ended.
 */
package app.listeners;

import android.media.projection.MediaProjection;
import android.util.Log;

import com.velrevo.snipper.FloatingBubbleService;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final FloatingBubbleService service;

    public ProjectionStopCallback(FloatingBubbleService floatingBubbleService) {
        this.service = floatingBubbleService;
    }

    @Override // android.media.projection.MediaProjection.Callback
    public final void onStop() {
        super.onStop();
        Log.w("FloatingBubbleService", "MediaProjection stopped by system");
        FloatingBubbleService service = this.service;
        service.releaseCapture();
        service.mainHandler.post(new BubbleRunnable(service, 2));
    }
}
