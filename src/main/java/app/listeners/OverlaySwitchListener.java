/*
 * Turns the floating bubble on or off as MainActivity's overlay switch changes. Switching on does
 * nothing while the service runs with capture active. Otherwise it opens the system
 * overlay-permission screen through overlayPermissionLauncher or, with permission already granted,
 * asks for screen capture. Switching off stops a running service and clears the stored capture
 * consent.
 */
package app.listeners;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CompoundButton;

import com.velrevo.snipper.FloatingBubbleService;
import com.velrevo.snipper.MainActivity;

import capture.ScreenCaptureHolder;

public final class OverlaySwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public OverlaySwitchListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton buttonView, boolean z) {
        int i = MainActivity.NO_FLAGS;
        MainActivity activity = this.activity;
        Intent intent = null;
        if (z) {
            if (FloatingBubbleService.serviceRunning && FloatingBubbleService.captureActive) {
                return;
            }
            if (!Settings.canDrawOverlays(activity)) {
                // The package: URI opens the overlay setting for this app alone rather than the
                // full list of apps.
                StringBuilder sb = new StringBuilder("package:");
                sb.append(activity.getPackageName());
                intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse(sb.toString()));
                activity.overlayPermissionLauncher.launch(intent);
                return;
            } else {
                activity.requestScreenCapture();
                return;
            }
        }
        if (FloatingBubbleService.serviceRunning) {
            activity.stopService(new Intent(activity, FloatingBubbleService.class));
            // The service is destroyed later, on a coming pass of the main loop: it counts as
            // stopped from here, or the status below would turn the switch back on.
            FloatingBubbleService.serviceRunning = false;
            // Once the stored consent is cleared, BubbleTouchListener can no longer restart
            // capture from ScreenCaptureHolder and must ask again.
            ScreenCaptureHolder.resultIntent = null;
            ScreenCaptureHolder.resultCode = 0;
            activity.updateOverlayStatus();
        }
    }
}
