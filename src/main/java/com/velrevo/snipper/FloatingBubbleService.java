/*
 * Runs the floating snip bubble as a foreground service and keeps one screen-capture session open
 * so a tap can grab a frame at any time. onCreate posts the ongoing notification, then adds the
 * draggable bubble overlay. onStartCommand takes the capture consent result, stores it in
 * ScreenCaptureHolder and calls startCapture, which builds the MediaProjection, VirtualDisplay and
 * ImageReader chain. When a frame arrives, handleImageAvailable copies it into a bitmap, places it
 * in ScreenCaptureHolder and opens CropOverlayActivity. The static serviceRunning and
 * captureActive flags are shared with MainActivity, which reads them to show status.
 */
package com.velrevo.snipper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import android.content.pm.ServiceInfo;

import capture.ScreenCaptureHolder;

import channels.ChannelHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Triple;

import app.listeners.BubbleRunnable;
import app.listeners.BubbleTouchListener;
import app.listeners.CaptureTimeout;
import app.listeners.ProjectionStopCallback;

import androidx.collection.ArraySet;

import kotlin.jvm.internal.Ref;

public final class FloatingBubbleService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy; MainActivity reads it to set the overlay switch.
     */
    public static boolean serviceRunning = false;

    /**
     * True only while a projection and virtual display are set up; startCapture sets it and
     * releaseCapture clears it.
     */
    public static boolean captureActive = false;

    public WindowManager windowManager;

    /**
     * Inflated in onCreate and removed in onDestroy; null after removal, so onDestroy only removes
     * it once.
     */
    public View bubbleView;

    public WindowManager.LayoutParams layoutParams;
    /**
     * Bound to the main looper, so posted work, the frame timeout and the projection-stop callback
     * all run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public MediaProjection mediaProjection;
    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;
    /**
     * Filled by startCapture and left at 0 until then; handleImageAvailable uses width and height
     * to strip row padding from each frame.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    public int screenDensity = 0;
    /**
     * Cleared by handleImageAvailable once a frame has been consumed.
     */
    public boolean screenshotPending;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        serviceRunning = true;
        
        /*
         * Start foreground first; inflate and add the bubble view after.
         */
        int sdkInt = Build.VERSION.SDK_INT;
        // On Android O and later a notification must name a channel, so the channel is created
        // before the builder uses its id.
        if (sdkInt >= Build.VERSION_CODES.O) {
            ChannelHelper.prepareChannel();
            NotificationChannel channel = ChannelHelper.createChannel();
            ChannelHelper.configureChannel(channel);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }

        Intent notifyIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is needed for a PendingIntent on recent Android releases, and tapping the
        // notification reopens MainActivity.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, flags);

        // Assemble the foreground notification field by field.
        ArrayList actions = new ArrayList<>();
        ArrayList persons = new ArrayList<>();
        ArrayList invisibleActions = new ArrayList<>();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = -1;
        ArrayList people = new ArrayList<>();
        // Title and text are capped at 5120 characters.
        CharSequence title = "Brightpath Snipper is active";
        // Both strings are far below the cap, so they are used whole.
        if ("Brightpath Snipper is active".length() > 5120) {
            title = "Brightpath Snipper is active".subSequence(0, 5120);
        }
        CharSequence text = "Tap the green bubble anytime to snip a question";
        if ("Tap the green bubble anytime to snip a question".length() > 5120) {
            text = "Tap the green bubble anytime to snip a question".subSequence(0, 5120);
        }
        notification.icon = R.drawable.ic_omf_snip;
        new ArrayList<>();
        Bundle extras = new Bundle();
        Notification.Builder mBuilder;
        if (sdkInt >= Build.VERSION_CODES.O) {
            // The channel id passed here must be the one created above, or the notification will
            // not show on O and later.
            mBuilder = new Notification.Builder(this, "ofm_snipper_service_channel");
        } else {
            mBuilder = new Notification.Builder(this);
        }
        mBuilder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView).setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & 2) != 0).setOnlyAlertOnce((notification.flags & 8) != 0)
                .setAutoCancel((notification.flags & 0x10) != 0).setDefaults(notification.defaults)
                .setContentTitle(title).setContentText(text).setContentInfo(null).setContentIntent(pendingIntent)
                .setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & 0x80) != 0)
                .setNumber(0).setProgress(0, 0, false);
        mBuilder.setLargeIcon((android.graphics.drawable.Icon) null);
        mBuilder.setSubText(null).setUsesChronometer(false).setPriority(-1);
        Iterator actionIterator = actions.iterator();
        if (actionIterator.hasNext()) {
            throw new IllegalStateException("no actions are added");
        }
        mBuilder.setShowWhen(true);
        mBuilder.setLocalOnly(false);
        mBuilder.setGroup(null);
        mBuilder.setSortKey(null);
        mBuilder.setGroupSummary(false);
        mBuilder.setCategory(null);
        mBuilder.setColor(0);
        mBuilder.setVisibility(0);
        mBuilder.setPublicVersion(null);
        mBuilder.setSound(notification.sound, notification.audioAttributes);
        // Below API 28, people are merged into a deduplicating ArraySet before they are added to
        // the builder; with both lists empty the result is an empty list.
        if (sdkInt < 28) {
            int size = persons.size();
            ArrayList personUris = new ArrayList<>(size);
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                throw new IllegalStateException("no persons are added");
            }
            int personUriCount = personUris.size();
            int combinedSize = people.size() + personUriCount;
            ArraySet combined = new ArraySet(combinedSize);
            combined.addAll(personUris);
            combined.addAll(people);
            people = new ArrayList<>(combined);
        }
        if (!people.isEmpty()) {
            int size = people.size();
            int index = 0;
            while (index < size) {
                Object person = people.get(index);
                index++;
                mBuilder.addPerson((String) person);
            }
        }
        Bundle builtExtras;
        // invisibleActions is always empty here, so this branch is skipped and builtExtras stays
        // null.
        if (invisibleActions.size() > 0) {
            builtExtras = new Bundle();
            Bundle carExtensions = builtExtras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle invisibleBundle = new Bundle();
            if (invisibleActions.size() > 0) {
                Integer.toString(0);
                if (invisibleActions.get(0) == null) {
                    new Bundle();
                    throw null;
                }
                throw new IllegalStateException("no invisible actions are added");
            }
            carExtensions.putBundle("invisible_actions", invisibleBundle);
            carExtensionsCopy.putBundle("invisible_actions", invisibleBundle);
            builtExtras.putBundle("android.car.EXTENSIONS", carExtensions);
            extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        } else {
            builtExtras = null;
        }
        mBuilder.setExtras(builtExtras);
        mBuilder.setRemoteInputHistory((CharSequence[]) null);
        if (sdkInt >= Build.VERSION_CODES.O) {
            mBuilder.setBadgeIconType(0);
            mBuilder.setSettingsText(null);
            mBuilder.setShortcutId(null);
            mBuilder.setTimeoutAfter(0L);
            mBuilder.setGroupAlertBehavior(0);
            // On O and later sound, lights and vibration come from the channel, so the
            // per-notification values are cleared whenever a channel id is set.
            if (!TextUtils.isEmpty("ofm_snipper_service_channel")) {
                mBuilder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (sdkInt >= 28) {
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                throw new IllegalStateException("no persons are added");
            }
        }
        if (sdkInt >= 29) {
            mBuilder.setAllowSystemGeneratedContextualActions(true);
            mBuilder.setBubbleMetadata(null);
        }
        Notification builtNotification;
        if (sdkInt >= Build.VERSION_CODES.O) {
            builtNotification = mBuilder.build();
        } else {
            builtNotification = mBuilder.build();
        }
        // From Q, a service that uses MediaProjection must declare the media-projection foreground
        // type when it starts in the foreground.
        if (sdkInt >= Build.VERSION_CODES.Q) {
            startForeground(101, builtNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(101, builtNotification);
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        LayoutInflater inflater = LayoutInflater.from(this);
        bubbleView = inflater.inflate(R.layout.layout_floating_bubble, null);
        
        // TYPE_APPLICATION_OVERLAY is the only overlay type allowed from O; older releases use
        // TYPE_PHONE.
        int layoutFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : 
            WindowManager.LayoutParams.TYPE_PHONE;

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // With top-start gravity, x and y are pixel offsets from the top-left corner, so the
        // bubble starts 20 px in and 300 px down.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = 20;
        layoutParams.y = 300;

        if (bubbleView != null) {
            // The touch listener gets the service, so it can move the bubble through layoutParams
            // and start captures.
            bubbleView.setOnTouchListener(new BubbleTouchListener(this));
        }
        windowManager.addView(bubbleView, layoutParams);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A restart under START_STICKY delivers a null intent, so a fresh consent result is only
        // read when an intent is present.
        if (intent != null) {
            int resultCode = intent.getIntExtra("extra_result_code", 0);
            Intent resultData = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                resultData = intent.getParcelableExtra("extra_result_data", Intent.class);
            } else {
                resultData = intent.getParcelableExtra("extra_result_data");
            }
            // Only a non-zero code with data is kept; the holder lets later starts reuse the
            // consent without asking again.
            if (resultCode != 0 && resultData != null) {
                ScreenCaptureHolder.resultCode = resultCode;
                ScreenCaptureHolder.resultIntent = resultData;
                startCapture(resultCode, resultData);
            }
        }
        // Covers a restart or an intent without consent data: if there is no projection yet, the
        // consent stored earlier is used.
        if (mediaProjection == null && ScreenCaptureHolder.resultIntent != null && ScreenCaptureHolder.resultCode != 0) {
            startCapture(ScreenCaptureHolder.resultCode, ScreenCaptureHolder.resultIntent);
        }
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        serviceRunning = false;
        releaseCapture();
        // Clearing the stored consent means a new service start cannot reuse a projection token
        // from this session.
        ScreenCaptureHolder.resultCode = 0;
        ScreenCaptureHolder.resultIntent = null;
        if (bubbleView != null) {
            try {
                // removeView can throw if the view is no longer attached; it is ignored because
                // the service is going away anyway.
                windowManager.removeView(bubbleView);
            } catch (Exception ignored) {
            }
            bubbleView = null;
        }
    }

    // Copies the captured frame into a bitmap and opens the crop screen with it.
    public static final void handleImageAvailable(Ref.BooleanRef finished, FloatingBubbleService service, CaptureTimeout waitForImage, ImageReader reader, Image image) {
        if (finished.element) {
            image.close();
            return;
        }
        finished.element = true;
        service.screenshotPending = false;
        Handler mainHandler = service.mainHandler;
        mainHandler.removeCallbacks(waitForImage);
        reader.setOnImageAvailableListener(null, null);
        Bitmap bmp = null;
        int captureWidth = service.screenWidth;
        int captureHeight = service.screenHeight;
        try {
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int pixelStride = plane.getPixelStride();
            int rowStride = plane.getRowStride();
            // Rows can be padded past the visible width. For example, width 1080, pixelStride 4
            // and rowStride 4352 give rowPadding 4352 − 4320 = 32 bytes, so the raw bitmap is 1080
            // + 8 = 1088 pixels wide to match the buffer layout exactly.
            int rowPadding = rowStride - pixelStride * captureWidth;
            int bitmapWidth = captureWidth + rowPadding / pixelStride;
            Bitmap raw = Bitmap.createBitmap(bitmapWidth, captureHeight, Bitmap.Config.ARGB_8888);
            raw.copyPixelsFromBuffer(buffer);
            if (rowPadding > 0) {
                // Crops the padded columns away so the bitmap sent on is exactly screenWidth by
                // screenHeight.
                bmp = Bitmap.createBitmap(raw, 0, 0, captureWidth, captureHeight);
                raw.recycle();
            } else {
                bmp = raw;
            }
        } catch (Exception e) {
            Log.e("FloatingBubbleService", "Error extracting bitmap from image", e);
        }
        // The image is closed whether or not the copy worked, which returns the slot to the
        // ImageReader.
        image.close();
        mainHandler.post(new BubbleRunnable(service, 0));
        if (bmp != null) {
            // The bitmap is handed over through the static holder rather than the intent, which
            // keeps large pixel data out of the intent.
            ScreenCaptureHolder.capturedBitmap = bmp;
            Intent intent = new Intent(service, CropOverlayActivity.class);
            // NEW_TASK is required because a service has no activity task to start into; the crop
            // screen also stays out of recents.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            service.startActivity(intent);
        } else {
            Toast.makeText(service, "Failed to process screenshot", 0).show();
        }
    }

    /**
     * Tears down in reverse order of setup: reader, then display, then projection. Each step has
     * its own try so a failure in one still lets the later ones run.
     */
    public final void releaseCapture() {
        captureActive = false;
        try {
            if (imageReader != null) {
                // Detaching the listener first stops a late frame from reaching
                // handleImageAvailable once the reader is closed.
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
            }
            imageReader = null;
        } catch (Exception ignored) {
        }
        try {
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            virtualDisplay = null;
        } catch (Exception ignored) {
        }
        try {
            if (mediaProjection != null) {
                mediaProjection.stop();
            }
            mediaProjection = null;
        } catch (Exception ignored) {
        }
    }

    public final Triple<Integer, Integer, Integer> getScreenMetrics() {
        Object systemService = getSystemService(WINDOW_SERVICE);
        WindowManager wm = (WindowManager) systemService;
        // From R, the bounds of the current window metrics give the full display size. Earlier
        // releases use getRealMetrics, which includes system bar areas, so the capture covers the
        // whole screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.view.WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
            android.graphics.Rect bounds = windowMetrics.getBounds();
            int width = bounds.width();
            int height = bounds.height();
            int densityDpi = getResources().getConfiguration().densityDpi;
            return new Triple<>(width, height, densityDpi);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            Display defaultDisplay = wm.getDefaultDisplay();
            defaultDisplay.getRealMetrics(metrics);
            return new Triple<>(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
        }
    }

    /**
     * Sets up a capture session once per projection. If a projection and display already exist, it
     * only marks capture active. Otherwise it turns the consent result into a MediaProjection,
     * sizes an ImageReader to the screen, and mirrors the screen into it through a virtual
     * display. Any exception releases whatever part was built.
     */
    public final void startCapture(int resultCode, Intent resultData) {
        Handler handler = this.mainHandler;
        if (this.mediaProjection != null && this.virtualDisplay != null) {
            captureActive = true;
            return;
        }
        try {
            Object systemService = getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            MediaProjectionManager projectionManager = (MediaProjectionManager) systemService;
            MediaProjection projection = projectionManager.getMediaProjection(resultCode, resultData);
            if (projection == null) {
                Log.e("FloatingBubbleService", "Failed to get MediaProjection from system");
                captureActive = false;
                return;
            }
            // The stop callback runs on the main handler, so the service hears when the system or
            // the user ends the projection.
            projection.registerCallback(new ProjectionStopCallback(this), handler);
            this.mediaProjection = projection;
            Triple<Integer, Integer, Integer> metrics = getScreenMetrics();
            Integer valueOf = metrics.getFirst();
            int width = valueOf.intValue();
            Integer valueOf2 = metrics.getSecond();
            int height = valueOf2.intValue();
            Integer valueOf3 = metrics.getThird();
            int density = valueOf3.intValue();
            // These must be stored before frames arrive, because handleImageAvailable reads width
            // and height to undo row padding.
            this.screenWidth = width;
            this.screenHeight = height;
            this.screenDensity = density;
            // Up to 3 images can be held at once; the reader's surface is what the virtual display
            // renders into.
            ImageReader newInstance = ImageReader.newInstance(width, height, 1, 3);
            this.imageReader = newInstance;
            this.virtualDisplay = projection.createVirtualDisplay("BPSnipDisplay", width, height, density, 16, newInstance.getSurface(), null, handler);
            captureActive = true;
            Log.i("FloatingBubbleService", "Persistent MediaProjection & VirtualDisplay established (" + width + "x" + height + " @ " + density + "dpi)");
        } catch (Exception e) {
            Log.e("FloatingBubbleService", "Error setting up persistent capture session", e);
            releaseCapture();
        }
    }
}
