/*
 * Tests FloatingBubbleService under Robolectric: the foreground notification and overlay bubble it
 * makes in onCreate, the capture session it builds from a screen-capture consent, the reuse and
 * release of that session, dragging the bubble, and the end of capture when the projection stops.
 * ProjectionConsent.data() supplies the consent Intents, and the tests read its stops count and
 * callback field to check what the service did with the projection. reset clears the static flags
 * and ScreenCaptureHolder, because they are process-wide and would otherwise carry from one test
 * into the next.
 */
package com.velrevo.snipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import capture.ScreenCaptureHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BubbleServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own stops count.
     */
    private final ProjectionConsent consent = new ProjectionConsent();

    @Before
    public void reset() {
        FloatingBubbleService.captureActive = false;
        ScreenCaptureHolder.resultCode = 0;
        ScreenCaptureHolder.resultIntent = null;
    }

    /**
     * The start intent carries RESULT_OK and the consent data under the two extras the service
     * reads.
     */
    private Intent start(Intent data) {
        return new Intent(app, FloatingBubbleService.class)
                .putExtra("extra_result_code", Activity.RESULT_OK).putExtra("extra_result_data", data);
    }

    /**
     * Robolectric's window manager shadow lists the views added to it, which is how bubble windows
     * are counted.
     */
    private static ShadowWindowManagerImpl windows(FloatingBubbleService service) {
        return Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
    }

    /**
     * Down and event times are 0, and the event is recycled once dispatched.
     */
    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void createdItIsForegroundWithItsBubble() {
        // Only created and never started, so no consent is involved.
        FloatingBubbleService service = Robolectric.buildService(FloatingBubbleService.class).create().get();

        assertTrue(FloatingBubbleService.serviceRunning);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("ofm_snipper_service_channel").getImportance());
        // The notification id is 101, and the channel is the low-importance one set up by
        // ChannelHelper.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("ofm_snipper_service_channel", n.getChannelId());
        assertEquals("Brightpath Snipper is active", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tap the green bubble anytime to snip a question", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_omf_snip, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Exactly one overlay window, the bubble itself.
        assertEquals(1, windows(service).getViews().size());
        assertSame(service.bubbleView, windows(service).getViews().get(0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.bubbleView.getLayoutParams();
        // The bubble starts at (20, 300), which the drag test below builds on.
        assertEquals(20, params.x);
        assertEquals(300, params.y);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
    }

    @Test
    public void consentSetsUpOneCaptureSessionAndDestroyReleasesIt() throws Exception {
        // Created, then started once with flags 0 and start id 1.
        ServiceController<FloatingBubbleService> controller =
                Robolectric.buildService(FloatingBubbleService.class, start(consent.data())).create().startCommand(0, 1);
        FloatingBubbleService service = controller.get();

        assertTrue(FloatingBubbleService.captureActive);
        // getScreenMetrics gives width, height and density in that order; the reader is sized to
        // the screen.
        kotlin.Triple<Integer, Integer, Integer> metrics = service.getScreenMetrics();
        assertEquals(metrics.getFirst().intValue(), service.imageReader.getWidth());
        assertEquals(metrics.getSecond().intValue(), service.imageReader.getHeight());
        assertEquals(metrics.getThird().intValue(), service.screenDensity);
        assertEquals("BPSnipDisplay", service.virtualDisplay.getDisplay().getName());
        // The virtual display draws into the reader's surface.
        assertSame(service.imageReader.getSurface(), service.virtualDisplay.getSurface());

        // A second start reuses the live session.
        Object projection = service.mediaProjection;
        // A second start with a fresh consent keeps the projection that is already running.
        controller.withIntent(start(new ProjectionConsent().data())).startCommand(0, 2);
        assertSame(projection, service.mediaProjection);

        // After destroy, stops is 1 even though the service was started twice, and the held
        // consent is cleared so a later restart cannot reuse it.
        controller.destroy();
        assertFalse(FloatingBubbleService.serviceRunning);
        assertFalse(FloatingBubbleService.captureActive);
        assertNull(service.imageReader);
        assertNull(service.virtualDisplay);
        assertNull(service.mediaProjection);
        assertEquals(1, consent.stops);
        assertNull(ScreenCaptureHolder.resultIntent);
        assertTrue(windows(service).getViews().isEmpty());
    }

    @Test
    public void restartWithoutIntentUsesTheHeldConsent() throws Exception {
        ScreenCaptureHolder.resultCode = Activity.RESULT_OK;
        ScreenCaptureHolder.resultIntent = consent.data();
        // Built with a null intent, then onStartCommand(null, ...) is called as the system does
        // when it restarts a sticky service; the consent is taken from ScreenCaptureHolder.
        FloatingBubbleService service = Robolectric.buildService(FloatingBubbleService.class, null).create().get();
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(FloatingBubbleService.captureActive);
        assertTrue(service.virtualDisplay != null);
    }

    @Test
    public void noProjectionLeavesCaptureOff() {
        // An empty Intent as the consent data yields no projection, so capture stays off.
        Robolectric.buildService(FloatingBubbleService.class, start(new Intent())).create().startCommand(0, 1);
        assertFalse(FloatingBubbleService.captureActive);
    }

    @Test
    public void draggingMovesTheBubbleAndIsNoTap() throws Exception {
        FloatingBubbleService service = Robolectric.buildService(FloatingBubbleService.class, start(consent.data()))
                .create().startCommand(0, 1).get();
        View bubble = service.bubbleView;
        // Down at (100, 100) and a move to (140, 130) shift the bubble by (40, 30): from (20, 300)
        // to (60, 330).
        touch(bubble, MotionEvent.ACTION_DOWN, 100, 100);
        touch(bubble, MotionEvent.ACTION_MOVE, 140, 130);
        touch(bubble, MotionEvent.ACTION_UP, 140, 130);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(60, params.x);
        assertEquals(330, params.y);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // Runs any posted work; screenshotPending staying false shows the drag was not taken as a
        // tap.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.screenshotPending);
    }

    @Test
    public void projectionStoppedBySystemEndsCapture() throws Exception {
        FloatingBubbleService service = Robolectric.buildService(FloatingBubbleService.class, start(consent.data()))
                .create().startCommand(0, 1).get();
        // Calls onStop on the callback the service registered, as when the system ends the
        // projection.
        consent.callback.getClass().getMethod("onStop").invoke(consent.callback);
        // The service reacts through posted work, so the looper runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(FloatingBubbleService.captureActive);
        assertNull(service.virtualDisplay);
        assertEquals("Screen capture session ended", ShadowToast.getTextOfLatestToast());
    }
}
