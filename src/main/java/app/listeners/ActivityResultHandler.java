/*
 * Handles the results of two activity launches started from MainActivity, with the action number
 * given at construction picking the branch: 0 for the return from the overlay-permission settings
 * screen, and any other value for the screen-capture consent result. When overlay permission is
 * granted, it goes straight on to activity.requestScreenCapture. A granted capture starts
 * FloatingBubbleService with the code and data as extras and sends the app to the back. A refused
 * capture resets the overlay switch unless the service is already running, and the refused case
 * also refreshes the overlay status.
 */
package app.listeners;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.velrevo.snipper.FloatingBubbleService;
import com.velrevo.snipper.MainActivity;

import com.google.android.material.materialswitch.MaterialSwitch;

import capture.ScreenCaptureHolder;

/**
 * One instance serves one launcher: action fixes how the result is read, and activity is the
 * screen whose views and methods it drives.
 */
public final class ActivityResultHandler implements androidx.activity.result.ActivityResultCallback {
    public final int action;
    public final MainActivity activity;

    public ActivityResultHandler(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        int i = this.action;
        MainActivity activity = this.activity;
        androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) obj;
        switch (i) {
            case 0:
                int i2 = MainActivity.NO_FLAGS;
                // The returned result is not read here; permission is asked of Settings again,
                // because the user can leave the settings screen with or without granting it.
                if (Settings.canDrawOverlays(activity)) {
                    activity.requestScreenCapture();
                    return;
                } else {
                    // A null switchOverlay throws UninitializedPropertyAccessException naming the
                    // field; the throw after it is never reached.
                    MaterialSwitch overlaySwitch = activity.switchOverlay;
                    if (overlaySwitch == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("switchOverlay");
                        throw null;
                    }
                    overlaySwitch.setChecked(false);
                    Toast.makeText(activity, "Overlay permission is required to show the floating bubble", 1).show();
                    return;
                }
            default:
                int i3 = MainActivity.NO_FLAGS;
                int i4 = result.getResultCode();
                Intent intent = result.getData();
                // Both RESULT_OK (-1) and non-null data are needed. They are also stored in ScreenCaptureHolder
                // so BubbleTouchListener can restart capture later without asking again.
                if (i4 == -1 && intent != null) {
                    ScreenCaptureHolder.resultCode = i4;
                    ScreenCaptureHolder.resultIntent = intent;
                    Intent service = new Intent(activity, FloatingBubbleService.class);
                    service.putExtra("extra_result_code", i4);
                    service.putExtra("extra_result_data", intent);
                    // From API 26 the service is started through ContextCompat.startForegroundService; below that, startService
                    // is used.
                    if (Build.VERSION.SDK_INT >= 26) {
                        ContextCompat.startForegroundService(activity, service);
                    } else {
                        activity.startService(service);
                    }
                    activity.updateOverlayStatus();
                    Toast.makeText(activity, "Acme Clipper activated! Floating bubble is now visible.", 0).show();
                    // Sending the whole task to the back leaves the bubble over whatever app the
                    // user was in.
                    activity.moveTaskToBack(true);
                    return;
                }
                // If consent is refused while a bubble from an earlier grant is still running, the
                // switch stays on, since that service keeps working.
                if (!FloatingBubbleService.serviceRunning) {
                    MaterialSwitch overlaySwitch2 = activity.switchOverlay;
                    if (overlaySwitch2 == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("switchOverlay");
                        throw null;
                    }
                    overlaySwitch2.setChecked(false);
                }
                Toast.makeText(activity, "Screen capture permission is required to snip questions", 1).show();
                activity.updateOverlayStatus();
                return;
        }
    }
}
