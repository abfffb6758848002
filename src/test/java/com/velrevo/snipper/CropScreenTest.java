/*
 * Tests CropOverlayActivity, the crop screen, with native graphics so that bitmaps and laid-out
 * views have real pixels and sizes. setUp puts a blank 640x940 screenshot in ScreenCaptureHolder
 * and starts an ApiStandIn with one account whose folder receives uploads, pointing
 * snipper.api.base at it. The tests check how the screen restores and saves the last slot and
 * question number in the snipper preferences, how dragging the crop box shows or hides the bottom
 * panel, and how Attach uploads the boxed part or refuses.
 */
package com.velrevo.snipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import capture.ScreenCaptureHolder;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropScreenTest {
    /**
     * The same preferences file UploadManager opens, so tests can seed and read its values.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("snipper", Context.MODE_PRIVATE);
    private ApiStandIn standIn;
    private Path folder;

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("snips");
        standIn = new ApiStandIn(0, folder, Map.of("ana@school.example", "s3cret"));
        System.setProperty("snipper.api.base", "http://localhost:" + standIn.port());
        // Its 640x940 size is what the upload test uses to work out the view's scale.
        ScreenCaptureHolder.capturedBitmap = Bitmap.createBitmap(640, 940, Bitmap.Config.ARGB_8888);
    }

    @After
    public void tearDown() {
        System.clearProperty("snipper.api.base");
        standIn.stop();
    }

    private static CropOverlayActivity open() {
        return Robolectric.buildActivity(CropOverlayActivity.class).setup().get();
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        BubbleServiceTest.touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        BubbleServiceTest.touch(view, MotionEvent.ACTION_MOVE, x2, y2);
        BubbleServiceTest.touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    private String token() throws Exception {
        // Signs in over plain HTTP to get a real token without going through the sign-in screen.
        HttpURLConnection login = (HttpURLConnection) new URL("http://localhost:" + standIn.port() + "/api/v1/auth/login").openConnection();
        login.setDoOutput(true);
        // Enabling output makes HttpURLConnection send a POST.
        login.getOutputStream().write("{\"email\":\"ana@school.example\",\"password\":\"s3cret\"}".getBytes(StandardCharsets.UTF_8));
        // The regex keeps only the accessToken value from the JSON reply, as long as that value
        // has no quote in it.
        return new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll(".*\"accessToken\":\"([^\"]+)\".*", "$1");
    }

    @Test
    public void cropScreenShowsTheSnipAndItsChoices() {
        // commit writes at once, so the activity reads these values when it is created.
        prefs.edit().putString("last_slot", "solution").putInt("last_q_num", 4).commit();
        CropOverlayActivity activity = open();

        // The very bitmap from the holder, not a copy.
        assertSame(ScreenCaptureHolder.capturedBitmap, activity.screenshot);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals("4", activity.qNumberInput.getText().toString());
        // The chosen slot is white and an unchosen one is 0xFF94A3B8.
        assertEquals(0xFFFFFFFF, activity.btnSlotSolution.getCurrentTextColor());
        assertEquals(0xFF94A3B8, activity.btnSlotQuestion.getCurrentTextColor());

        // A slot click is saved to the preferences immediately.
        activity.btnSlotOther.performClick();
        assertEquals("other", prefs.getString("last_slot", null));
        assertEquals(0xFFFFFFFF, activity.btnSlotOther.getCurrentTextColor());
        assertEquals(0xFF94A3B8, activity.btnSlotSolution.getCurrentTextColor());

        // Minus then two plus turn 4 into 3, 4 and then 5.
        activity.btnMinus.performClick();
        activity.btnPlus.performClick();
        activity.btnPlus.performClick();
        assertEquals("5", activity.qNumberInput.getText().toString());
        // With the field empty, minus leaves it empty and plus gives 2.
        activity.qNumberInput.setText("");
        activity.btnMinus.performClick();
        assertEquals("", activity.qNumberInput.getText().toString());
        activity.btnPlus.performClick();
        assertEquals("2", activity.qNumberInput.getText().toString());

        // A 50x40 box brings up the bottom panel.
        drag(activity.cropOverlayView, 10, 10, 60, 50);
        assertEquals(View.VISIBLE, activity.bottomPanel.getVisibility());
        // A tap on the panel's own padding is not a new drag on the box beneath.
        int[] at = new int[2];
        // Runs the pending layout so the panel has a real position in the window.
        shadowOf(Looper.getMainLooper()).idle();
        activity.bottomPanel.getLocationInWindow(at);
        // A tap 4 px inside the panel's top-left corner is dispatched through the decor view, as a
        // real touch would be.
        drag(activity.getWindow().getDecorView(), at[0] + 4, at[1] + 4, at[0] + 4, at[1] + 4);
        assertEquals(View.VISIBLE, activity.bottomPanel.getVisibility());
        // A 25x25 box is kept, but the panel is hidden.
        drag(activity.cropOverlayView, 10, 10, 35, 35);
        assertEquals(25f, activity.cropOverlayView.getCropRect().width(), 0f);
        assertEquals(View.GONE, activity.bottomPanel.getVisibility());
        // A box 20 wide and 50 high is dropped, leaving no crop rectangle.
        drag(activity.cropOverlayView, 10, 10, 30, 60);
        assertNull(activity.cropOverlayView.getCropRect());

        activity.btnCancel.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void attachUploadsTheBoxedPart() throws Exception {
        // A real token from the server, along with the last slot and number.
        prefs.edit().putString("jwt_token", token()).putString("last_slot", "solution").putInt("last_q_num", 4).commit();
        CropOverlayActivity activity = open();
        // The 640x940 snip is fitted to the centre of the view.
        float vw = activity.ivScreenshot.getWidth(), vh = activity.ivScreenshot.getHeight();
        float scale = Math.min(vw / 640, vh / 940);
        // A 100x60 box in view pixels should come out as 100/scale by 60/scale bitmap pixels,
        // within 1.5 to allow for rounding.
        drag(activity.cropOverlayView, 20, 30, 120, 90);

        activity.btnAttach.performClick();
        // The text and disabled state change at once, before the upload finishes.
        assertEquals("Attaching...", activity.btnAttach.getText().toString());
        assertFalse(activity.btnAttach.isEnabled());
        Waits.until(activity::isFinishing);

        assertEquals("📸 Question #4 (solution) attached!", ShadowToast.getTextOfLatestToast());
        // A successful attach moves the question number on to 5 and keeps the slot.
        assertEquals(5, prefs.getInt("last_q_num", 0));
        assertEquals("solution", prefs.getString("last_slot", null));
        // The server's folder is expected to hold the image as 1_snip_q4_solution.webp and the
        // form fields as 1_fields.txt.
        byte[] kept = Files.readAllBytes(folder.resolve("1_snip_q4_solution.webp"));
        Bitmap uploaded = BitmapFactory.decodeByteArray(kept, 0, kept.length);
        assertEquals(100 / scale, uploaded.getWidth(), 1.5);
        assertEquals(60 / scale, uploaded.getHeight(), 1.5);
        assertTrue(Files.readString(folder.resolve("1_fields.txt")).contains("slot=solution"));
    }

    @Test
    public void attachRefusals() throws Exception {
        CropOverlayActivity activity = open();
        // With no box, Attach refuses at once with a toast.
        activity.btnAttach.performClick();
        assertEquals("Please drag a box around the question first", ShadowToast.getTextOfLatestToast());

        drag(activity.cropOverlayView, 20, 30, 120, 90);
        activity.btnAttach.performClick();
        Waits.until(activity.btnAttach::isEnabled);
        // With no jwt_token stored, the error is reported without anything being saved.
        assertEquals("Error: Not logged in. Please open MockPrep Snipper and sign in.", ShadowToast.getTextOfLatestToast());

        // A token the server never issued brings back the server's error; the button is restored,
        // the screen stays open and the folder stays empty.
        prefs.edit().putString("jwt_token", "not-given-out").commit();
        activity.btnAttach.performClick();
        Waits.until(activity.btnAttach::isEnabled);
        assertEquals("Error: Invalid or expired token", ShadowToast.getTextOfLatestToast());
        assertEquals("Attach to MockPrep", activity.btnAttach.getText().toString());
        assertFalse(activity.isFinishing());
        assertEquals(0, folder.toFile().list().length);
    }

    @Test
    public void withoutScreenshotItCloses() {
        // With no screenshot held, the screen shows a toast and closes.
        ScreenCaptureHolder.capturedBitmap = null;
        CropOverlayActivity activity = open();
        assertEquals("Screen capture not available", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
