/*
 * Launches MainActivity through Robolectric with the bubble service flagged as stopped. It checks
 * the first-launch state of the settings controls and the notification permission request, then
 * draws the whole window into a PNG file.
 */
package com.velrevo.snipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Opens the settings screen as the launcher does; the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest {
    @Test
    public void opensDisabledAndSignedOut() throws Exception {
        // The flag is static, so it is reset before setup to get the disabled state whatever
        // earlier tests in the same run left behind.
        FloatingBubbleService.serviceRunning = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(activity.switchOverlay.isChecked());
        assertEquals("⚪ Disabled", activity.tvStatus.getText().toString());
        assertEquals("Not connected. Sign in so snips go directly to your account.",
                activity.tvUserStatus.getText().toString());
        assertTrue(activity.etEmail.isEnabled());
        assertTrue(activity.etPassword.isEnabled());
        assertEquals("Connect Account", activity.btnLogin.getText().toString());
        assertTrue(activity.btnLogin.isEnabled());
        // The last requestPermissions call made during setup asked for notifications first.
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        View root = activity.getWindow().getDecorView();
        // After setup the decor view is laid out, so its size is the window's, and native graphics
        // mode makes draw produce real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "settings-screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
