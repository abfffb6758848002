/*
 * Tests MainActivity's overlay switch and status line together with FloatingBubbleService: the
 * order of requests (overlay permission, then screen-capture consent), what a granted consent
 * stores and starts, switching the service off, and the consent request made when the bubble sends
 * a capture intent. ShadowSettings.setCanDrawOverlays decides whether the overlay permission
 * counts as granted, and receiveResult hands answers back to the activity. reset clears the static
 * service flags and the held consent, and stopService destroys any service a test built so that
 * its running flag does not leak into the next test.
 */
package com.velrevo.snipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import org.robolectric.RuntimeEnvironment;

import capture.ScreenCaptureHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverlaySwitchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that build the service; stopService skips it when null.
     */
    private ServiceController<FloatingBubbleService> service;

    @Before
    public void reset() {
        FloatingBubbleService.serviceRunning = false;
        FloatingBubbleService.captureActive = false;
        ScreenCaptureHolder.resultCode = 0;
        ScreenCaptureHolder.resultIntent = null;
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    private Intent consentIntent() {
        // The consent request the activity is expected to start, compared with filterEquals, which
        // ignores extras.
        return ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
    }

    /** The next activity started for a result, past the notification-permission request. */
    private static Intent nextForResult(MainActivity activity) {
        // Skips runtime permission requests (the REQUEST_PERMISSIONS action) and returns null when
        // no other request was started.
        org.robolectric.shadows.ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction()));
        return next == null ? null : next.intent;
    }

    private void startBubbleService(Intent intent) {
        // Created and started once with flags 0 and start id 1.
        service = Robolectric.buildService(FloatingBubbleService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void switchOnWithoutPermissionAsksForItThenForConsent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without overlay permission, turning the switch on first opens the overlay settings
        // screen.
        activity.switchOverlay.setChecked(true);

        Intent settings = nextForResult(activity);
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());
        // The settings request names this app's package.
        assertEquals("package:com.velrevo.snipper", settings.getDataString());

        // The permission is granted before the result comes back as RESULT_CANCELED, and the
        // activity still moves on to the consent request.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(consentIntent().filterEquals(nextForResult(activity)));
    }

    @Test
    public void consentStartsTheBubbleService() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.switchOverlay.setChecked(true);
        Intent consent = nextForResult(activity);
        assertTrue(consentIntent().filterEquals(consent));

        Intent data = new ProjectionConsent().data();
        // A granted consent with its data, as the system would return it.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, data);

        // The consent is kept in ScreenCaptureHolder, the service is started with it as extras, a
        // toast is shown and the task moves to the back.
        assertEquals(Activity.RESULT_OK, ScreenCaptureHolder.resultCode);
        assertSame(data, ScreenCaptureHolder.resultIntent);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingBubbleService.class.getName(), started.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, started.getIntExtra("extra_result_code", 0));
        assertSame(data, started.getParcelableExtra("extra_result_data", Intent.class));
        assertEquals("Acme Clipper activated! Floating bubble is now visible.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // The service is started from that same intent, so the activity finds it running.
        startBubbleService(started);
        // Pausing and resuming refreshes the switch and the status line.
        controller.pause().resume();
        assertTrue(activity.switchOverlay.isChecked());
        assertEquals("🟢 Active (Ready to snip from any app)", activity.tvStatus.getText().toString());
    }

    @Test
    public void switchOffStopsTheServiceAndForgetsTheConsent() throws Exception {
        Intent start = new Intent(app, FloatingBubbleService.class)
                .putExtra("extra_result_code", Activity.RESULT_OK)
                .putExtra("extra_result_data", new ProjectionConsent().data());
        // The service runs before the activity is built, so the switch opens already on.
        startBubbleService(start);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.switchOverlay.isChecked());

        // Turning the switch off stops the service and forgets the held consent.
        activity.switchOverlay.setChecked(false);

        assertEquals(FloatingBubbleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, ScreenCaptureHolder.resultCode);
        assertNull(ScreenCaptureHolder.resultIntent);
        assertFalse(activity.switchOverlay.isChecked());
        assertEquals("⚪ Disabled", activity.tvStatus.getText().toString());
    }

    @Test
    public void serviceWithoutCaptureAsksAgainOnTap() {
        // Created with no consent, so capture is off while the service runs.
        service = Robolectric.buildService(FloatingBubbleService.class).create();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("⚠️ Screen capture needed — Tap here to authorize", activity.tvStatus.getText().toString());
        assertTrue(activity.switchOverlay.isChecked());

        // Tapping the warning status asks for consent again.
        activity.tvStatus.performClick();
        assertTrue(consentIntent().filterEquals(nextForResult(activity)));
    }

    private Intent captureRequest() {
        // Opens MainActivity with the extra the bubble uses to ask for screen capture.
        return new Intent(app, MainActivity.class).putExtra("REQUEST_SCREEN_CAPTURE", true);
    }

    @Test
    public void captureRequestFromTheBubbleAsksOnce() {
        ShadowSettings.setCanDrawOverlays(true);
        // Launching with that extra shows a toast and asks for consent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, captureRequest()).setup();
        MainActivity activity = controller.get();
        assertEquals("Please authorize screen capture to start snipping", ShadowToast.getTextOfLatestToast());
        assertTrue(consentIntent().filterEquals(nextForResult(activity)));

        // Resuming again does not ask a second time.
        controller.pause().resume();
        assertNull(nextForResult(activity));

        // A new capture intent asks again.
        activity.onNewIntent(captureRequest());
        assertTrue(consentIntent().filterEquals(nextForResult(activity)));

        // Without overlay permission, a capture intent starts no request.
        ShadowSettings.setCanDrawOverlays(false);
        activity.onNewIntent(captureRequest());
        assertNull(nextForResult(activity));
    }

    @Test
    public void refusalsUncheckTheSwitch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.switchOverlay.setChecked(true);
        // Cancelling the settings screen while the permission is still missing turns the switch
        // off.
        shadowOf(activity).receiveResult(nextForResult(activity), Activity.RESULT_CANCELED, null);
        assertFalse(activity.switchOverlay.isChecked());
        assertEquals("Overlay permission is required to show the floating bubble", ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        activity.switchOverlay.setChecked(true);
        // RESULT_OK with null data counts as a refusal: the switch turns off and no service
        // starts.
        shadowOf(activity).receiveResult(nextForResult(activity), Activity.RESULT_OK, null);
        assertFalse(activity.switchOverlay.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Screen capture permission is required to snip questions", ShadowToast.getTextOfLatestToast());

        // With the bubble service already running, a refused consent leaves the switch on.
        service = Robolectric.buildService(FloatingBubbleService.class).create();
        activity.tvStatus.performClick();
        // Refreshes the status line so the switch reflects the running service before the refusal
        // arrives.
        activity.updateOverlayStatus();
        shadowOf(activity).receiveResult(nextForResult(activity), Activity.RESULT_CANCELED, null);
        assertTrue(activity.switchOverlay.isChecked());
    }
}
