/*
 * Shows a full-screen overlay on top of a captured screenshot, where the user drags out a crop
 * region, picks a slot (question, solution or other) and sets a question number. onCreate reads
 * the bitmap from ScreenCaptureHolder.capturedBitmap and finishes at once if there is none.
 * Otherwise it binds the views and restores the last slot and number from UploadManager's
 * preferences. Clicks go to CropOverlayClickListener instances that are told apart by an integer
 * code, and crop changes go to a CropSelectionListener.
 */
package com.velrevo.snipper;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.listeners.CropOverlayClickListener;
import app.listeners.CropSelectionListener;

import base.BaseActivity;

import insets.WindowInsetsHelper;

import java.util.Arrays;
import java.util.List;

import capture.ScreenCaptureHolder;

public final class CropOverlayActivity extends BaseActivity {
    /**
     * Zero, so OR-ing it into the system UI visibility below leaves the flags unchanged.
     */
    public static final int NO_FLAGS;

    static {
        NO_FLAGS = 0;
    }

    public CropOverlayView cropOverlayView;
    /**
     * Overwritten by selectSlot during onCreate, so this default only holds until the views are
     * bound.
     */
    public String currentSlot = "question";
    public LinearLayout bottomPanel;
    public EditText qNumberInput;
    public Button btnMinus, btnPlus, btnAttach, btnCancel;
    public TextView btnSlotQuestion, btnSlotSolution, btnSlotOther;

    public UploadManager uploadManager;
    public Bitmap screenshot;

    public ImageView ivScreenshot;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Window window = getWindow();

        // From API 30 the window is laid out edge to edge through the insets helper. Older
        // versions get the same effect from the layout flags, which let the content extend behind
        // the status and navigation bars.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsHelper.setDecorFitsSystemWindows(window, false);
        } else {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | NO_FLAGS
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }

        // Display cutout modes only exist from API 28, so the call on the window's layout
        // attributes is guarded.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            WindowInsetsHelper.setShortEdgesCutoutMode(lp);
        }

        setContentView(R.layout.activity_crop_overlay);
        // Must exist before selectSlot runs, because selectSlot writes through its prefs.
        uploadManager = new UploadManager(this);
        screenshot = ScreenCaptureHolder.capturedBitmap;

        // With no captured bitmap there is nothing to crop, so the method returns before any view
        // is bound or listener set.
        if (screenshot == null) {
            Toast.makeText(this, "Screen capture not available", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        cropOverlayView = (CropOverlayView) findViewById(R.id.crop_view);
        ivScreenshot = (ImageView) findViewById(R.id.iv_screenshot);
        bottomPanel = (LinearLayout) findViewById(R.id.bottom_panel);
        qNumberInput = (EditText) findViewById(R.id.et_q_num);
        btnAttach = (Button) findViewById(R.id.btn_attach);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnMinus = (Button) findViewById(R.id.btn_q_minus);
        btnPlus = (Button) findViewById(R.id.btn_q_plus);
        btnSlotQuestion = (TextView) findViewById(R.id.btn_slot_question);
        btnSlotSolution = (TextView) findViewById(R.id.btn_slot_solution);
        btnSlotOther = (TextView) findViewById(R.id.btn_slot_other);

        // A stored slot that is not one of the three known ids falls back to "question". For
        // example, a stored "notes" is ignored, and selectSlot then overwrites the preference.
        String savedSlot = uploadManager.prefs.getString("last_slot", "question");

        String defaultValue = "question";
        List<String> validSlots = Arrays.asList("question", "solution", "other");
        String targetSlot = defaultValue;

        if (validSlots.contains(savedSlot)) {
            targetSlot = savedSlot;
        }

        // Must run after the three slot views are bound, since it restyles them.
        selectSlot(targetSlot);

        // Each view gets its own code (0 to 2 for the slots, 3 and 4 for minus and plus, 5 for
        // cancel, 6 for attach), so a single listener class can handle every button.
        btnSlotQuestion.setOnClickListener(new CropOverlayClickListener(this, 0));

        btnSlotSolution.setOnClickListener(new CropOverlayClickListener(this, 1));

        btnSlotOther.setOnClickListener(new CropOverlayClickListener(this, 2));

        ivScreenshot.setImageBitmap(screenshot);
        // With no stored number the field starts at 1.
        qNumberInput.setText(String.valueOf(uploadManager.prefs.getInt("last_q_num", 1)));

        btnMinus.setOnClickListener(new CropOverlayClickListener(this, 3));

        btnPlus.setOnClickListener(new CropOverlayClickListener(this, 4));

        cropOverlayView.setOnCropChangedListener(new CropSelectionListener(0, this));

        btnCancel.setOnClickListener(new CropOverlayClickListener(this, 5));

        btnAttach.setOnClickListener(new CropOverlayClickListener(this, 6));
    }

    /**
     * Records the slot and persists it with apply, which writes asynchronously. It then restyles
     * the three slot views so that the matching one looks active. If slotId matches none of the
     * ids, all three render inactive.
     */
    public void selectSlot(String slotId) {
        this.currentSlot = slotId;
        uploadManager.prefs.edit()
                .putString("last_slot", slotId)
                .apply();

        boolean isQuestion = slotId.equals("question");
        boolean isSolution = slotId.equals("solution");
        boolean isOther = slotId.equals("other");

        btnSlotQuestion.setBackgroundResource(isQuestion ? R.drawable.bg_slot_active : R.drawable.bg_slot_inactive);
        // The active slot gets opaque white bold text; the inactive ones get the muted colour and
        // normal weight.
        btnSlotQuestion.setTextColor(isQuestion ? 0xFFFFFFFF : 0xFF94A3B8);
        btnSlotQuestion.setTypeface(null, isQuestion ? Typeface.BOLD : Typeface.NORMAL);

        btnSlotSolution.setBackgroundResource(isSolution ? R.drawable.bg_slot_active : R.drawable.bg_slot_inactive);
        btnSlotSolution.setTextColor(isSolution ? 0xFFFFFFFF : 0xFF94A3B8);
        btnSlotSolution.setTypeface(null, isSolution ? Typeface.BOLD : Typeface.NORMAL);

        btnSlotOther.setBackgroundResource(isOther ? R.drawable.bg_slot_active : R.drawable.bg_slot_inactive);
        btnSlotOther.setTextColor(isOther ? 0xFFFFFFFF : 0xFF94A3B8);
        btnSlotOther.setTypeface(null, isOther ? Typeface.BOLD : Typeface.NORMAL);
    }

}
