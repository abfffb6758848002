/*
 * Tests the bubble's screenshot path. setUp starts FloatingBubbleService with consent from
 * ProjectionConsent, then swaps its ImageReader for a Mockito mock, so each test decides what
 * acquireLatestImage returns. A tap hides the bubble and starts a snip. after() then moves the
 * main looper's clock so the delayed steps run. The tests check the bitmap left in
 * ScreenCaptureHolder, the activity started, toasts, the bubble's visibility and
 * screenshotPending.
 */
package com.velrevo.snipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import capture.ScreenCaptureHolder;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnipTest {
    private FloatingBubbleService service;
    private ImageReader reader;

    @Before
    public void setUp() throws Exception {
        // These fields are static and outlive each service, so they are cleared before every test.
        ScreenCaptureHolder.capturedBitmap = null;
        ScreenCaptureHolder.resultCode = 0;
        ScreenCaptureHolder.resultIntent = null;
        // The two extras carry the result code and consent Intent into startCommand, which sets up
        // capture before any test runs.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FloatingBubbleService.class)
                .putExtra("extra_result_code", Activity.RESULT_OK)
                .putExtra("extra_result_data", new ProjectionConsent().data());
        service = Robolectric.buildService(FloatingBubbleService.class, start).create().startCommand(0, 1).get();
        // The screen device's stand-in: a reader whose frames the test chooses.
        reader = mock(ImageReader.class);
        // The mock returns the original reader's Surface, so code that asks the reader for its
        // Surface still gets a real one.
        when(reader.getSurface()).thenReturn(service.imageReader.getSurface());
        service.imageReader = reader;
    }

    /** A frame of the screen's size whose rows carry padding pixels past the width. */
    private Image frame(Bitmap screen, int padding) {
        // The bitmap is padding pixels wider than the screen, with the screen at its left, so each
        // row ends in transparent padding. Example: a 1080-wide screen with padding 8 gives a row
        // stride of 1088 × 4 = 4352 bytes, of which 4320 are screen.
        Bitmap padded = Bitmap.createBitmap(screen.getWidth() + padding, screen.getHeight(), Bitmap.Config.ARGB_8888);
        new android.graphics.Canvas(padded).drawBitmap(screen, 0, 0, null);
        ByteBuffer buffer = ByteBuffer.allocate(padded.getByteCount());
        padded.copyPixelsToBuffer(buffer);
        // copyPixelsToBuffer leaves the position at the end, and rewinding lets the reader start
        // at byte 0.
        buffer.rewind();
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(buffer);
        when(plane.getPixelStride()).thenReturn(4);
        // The row stride includes the padding. The last-column pixel checked in the first test is
        // only right if rows are stepped by this stride, not by width × 4.
        when(plane.getRowStride()).thenReturn(padded.getWidth() * 4);
        Image image = mock(Image.class);
        when(image.getPlanes()).thenReturn(new Image.Plane[] {plane});
        return image;
    }

    private void tap() {
        // Down and up two and one pixels apart, close enough to count as a tap.
        BubbleServiceTest.touch(service.bubbleView, MotionEvent.ACTION_DOWN, 50, 50);
        BubbleServiceTest.touch(service.bubbleView, MotionEvent.ACTION_UP, 52, 51);
    }

    private static void after(long ms) {
        // Advances Robolectric's main-looper clock by ms and runs every task that falls due,
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tapTakesAScreenshotAndOpensTheCropScreen() {
        Bitmap screen = Bitmap.createBitmap(service.screenWidth, service.screenHeight, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.rgb(40, 200, 40));
        // One differently coloured pixel in the last column, row 7, shows whether the padded rows
        // are stepped over right.
        screen.setPixel(service.screenWidth - 1, 7, Color.rgb(200, 10, 200));
        Image image = frame(screen, 8);
        // The first acquire finds no frame, so the shot only arrives if the service tries again.
        when(reader.acquireLatestImage()).thenReturn(null, image);

        tap();
        assertEquals(View.GONE, service.bubbleView.getVisibility());
        after(80);

        Bitmap shot = ScreenCaptureHolder.capturedBitmap;
        assertEquals(service.screenWidth, shot.getWidth());
        assertEquals(service.screenHeight, shot.getHeight());
        assertEquals(Color.rgb(40, 200, 40), shot.getPixel(0, 0));
        assertEquals(Color.rgb(200, 10, 200), shot.getPixel(service.screenWidth - 1, 7));
        // Closing the Image after copying hands its buffer back to the reader.
        verify(image).close();
        assertEquals(View.VISIBLE, service.bubbleView.getVisibility());
        assertFalse(service.screenshotPending);
        Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CropOverlayActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen is started from the service, not from an activity, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((crop.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aLaterFrameIsTakenOnceAndAMissingOneEndsTheSnip() {
        // Polling never yields a frame here, so the snip stays pending and waits on the listener.
        when(reader.acquireLatestImage()).thenReturn(null);
        tap();
        after(80);
        assertTrue(service.screenshotPending);

        // No frame within 1.5 s: the snip ends and the next tap works.
        after(1500);
        assertFalse(service.screenshotPending);
        assertEquals(View.VISIBLE, service.bubbleView.getVisibility());
        verify(reader).setOnImageAvailableListener(null, null);
        // With the flag cleared, this tap starts a fresh snip.
        tap();
        assertEquals(View.GONE, service.bubbleView.getVisibility());
        after(80);

        // A frame that comes through the listener is used, a second one only closed.
        ArgumentCaptor<ImageReader.OnImageAvailableListener> listener = ArgumentCaptor.forClass(ImageReader.OnImageAvailableListener.class);
        // The null unregister call is captured too, so atLeastOnce is used. getValue gives the
        // last capture, which is the listener the second tap registered.
        verify(reader, atLeastOnce()).setOnImageAvailableListener(listener.capture(), any());
        Bitmap screen = Bitmap.createBitmap(service.screenWidth, service.screenHeight, Bitmap.Config.ARGB_8888);
        Image first = frame(screen, 0);
        Image second = frame(screen, 0);
        // The first frame from the listener becomes the shot. The second comes after the snip is
        // done and is only closed.
        when(reader.acquireLatestImage()).thenReturn(first, second);
        listener.getValue().onImageAvailable(reader);
        listener.getValue().onImageAvailable(reader);
        after(1500);
        assertEquals(service.screenWidth, ScreenCaptureHolder.capturedBitmap.getWidth());
        verify(second).close();
        assertEquals(CropOverlayActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // No second crop screen was started, so the extra frame did not make another snip.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void pendingSnipIgnoresTapsAndUnreadableFrameIsReported() {
        // With a snip marked pending, a tap is ignored and the bubble stays visible.
        service.screenshotPending = true;
        tap();
        assertEquals(View.VISIBLE, service.bubbleView.getVisibility());

        service.screenshotPending = false;
        Image broken = mock(Image.class);
        // A frame whose planes can't be read is expected to give a toast, a closed image, no
        // stored bitmap and the bubble shown again.
        when(broken.getPlanes()).thenThrow(new IllegalStateException("no planes"));
        when(reader.acquireLatestImage()).thenReturn(null, broken);
        tap();
        after(80);
        assertEquals("Failed to process screenshot", ShadowToast.getTextOfLatestToast());
        verify(broken).close();
        assertNull(ScreenCaptureHolder.capturedBitmap);
        assertEquals(View.VISIBLE, service.bubbleView.getVisibility());
    }

    @Test
    public void rotationRebuildsTheReader() {
        // A width of 1 differs from the real metrics, so the tap rebuilds the reader at the
        // current size before capturing.
        service.screenWidth = 1;
        tap();
        verify(reader).close();
        assertNotSame(reader, service.imageReader);
        // getFirst of the metrics pair is the width, and both the new reader and screenWidth take
        // it.
        assertEquals(service.getScreenMetrics().getFirst().intValue(), service.imageReader.getWidth());
        assertEquals(service.screenWidth, service.imageReader.getWidth());
        assertSame(service.imageReader.getSurface(), service.virtualDisplay.getSurface());
    }

    @Test
    public void withoutSessionTheKeptConsentRestartsCaptureElseMainActivityAsks() throws Exception {
        // With the session released and no kept consent, the tap can only send the user to
        // MainActivity to ask again, and the bubble stays visible.
        service.releaseCapture();
        ScreenCaptureHolder.resultCode = 0;
        ScreenCaptureHolder.resultIntent = null;
        tap();
        assertEquals("Screen capture permission required", ShadowToast.getTextOfLatestToast());
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue(ask.getBooleanExtra("REQUEST_SCREEN_CAPTURE", false));
        assertEquals(View.VISIBLE, service.bubbleView.getVisibility());

        // With a kept OK result and consent Intent, the next tap restarts capture from them
        // without asking and hides the bubble for the snip.
        ScreenCaptureHolder.resultCode = Activity.RESULT_OK;
        ScreenCaptureHolder.resultIntent = new ProjectionConsent().data();
        tap();
        assertTrue(FloatingBubbleService.captureActive);
        assertEquals(View.GONE, service.bubbleView.getVisibility());
    }
}
