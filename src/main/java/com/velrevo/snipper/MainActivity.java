/*
 * Main settings screen. It shows whether the bubble service is running and able to capture, signs
 * the user in through UploadManager, and starts the overlay-permission and screen-capture consent
 * flows. The three launchers are registered as field initializers, so they exist before the
 * activity starts, which registerForActivityResult requires. Their results go to
 * ActivityResultHandler, told apart by its second argument. A REQUEST_SCREEN_CAPTURE extra on an
 * incoming intent starts the capture consent flow, checked in both onResume and onNewIntent.
 */
package com.velrevo.snipper;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.materialswitch.MaterialSwitch;

import androidx.appcompat.app.AppCompatActivity;

import app.listeners.ActivityResultHandler;
import app.listeners.MainClickListener;
import app.listeners.OverlaySwitchListener;

import androidx.core.content.ContextCompat;


public final class MainActivity extends AppCompatActivity {
    public static final int NO_FLAGS = 0;
    public MaterialSwitch switchOverlay;
    public TextView tvStatus;
    public TextView tvUserStatus;
    public EditText etEmail;
    public EditText etPassword;
    public Button btnLogin;
    public UploadManager uploadManager;
    public final ActivityResultLauncher overlayPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 0));
    public final ActivityResultLauncher screenCaptureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 1));
    /**
     * The result is ignored; the request is only made so the foreground notification can be shown
     * on Android 13 and later.
     */
    public final ActivityResultLauncher notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { });

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be created before updateAccountStatus, which reads the stored login values through
        // it.
        this.uploadManager = new UploadManager(this);
        View findViewById = findViewById(R.id.switch_overlay);
        this.switchOverlay = (MaterialSwitch) findViewById;
        View findViewById2 = findViewById(R.id.tv_status);
        this.tvStatus = (TextView) findViewById2;
        View findViewById3 = findViewById(R.id.tv_user_status);
        this.tvUserStatus = (TextView) findViewById3;
        View findViewById4 = findViewById(R.id.et_email);
        this.etEmail = (EditText) findViewById4;
        View findViewById5 = findViewById(R.id.et_password);
        this.etPassword = (EditText) findViewById5;
        View findViewById6 = findViewById(R.id.btn_login);
        this.btnLogin = (Button) findViewById6;
        updateAccountStatus();
        updateOverlayStatus();
        // A check result other than 0 means not granted; runtime notification permission exists
        // only from Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0) {
            this.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
        }
        Button button = this.btnLogin;
        button.setOnClickListener(new MainClickListener(this, 1));
        MaterialSwitch materialSwitch = this.switchOverlay;
        // Listeners are attached after the first status update, so setting the switch
        // programmatically in updateOverlayStatus here does not trigger the listener.
        materialSwitch.setOnCheckedChangeListener(new OverlaySwitchListener(this));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshes status on every return, since permissions or the service state may have
        // changed while the activity was away.
        updateOverlayStatus();
        handleCaptureRequest(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so a later onResume sees the same
        // extra.
        setIntent(intent);
        handleCaptureRequest(intent);
    }

    /**
     * The extra is removed from both the passed intent and the current intent, so one request
     * opens the consent dialog only once even though onResume and onNewIntent both call this.
     * Capture is asked for only when overlay permission is already granted.
     */
    public final void handleCaptureRequest(android.content.Intent intent) {
        if (intent != null && intent.getBooleanExtra("REQUEST_SCREEN_CAPTURE", false) && intent != null) {
            intent.removeExtra("REQUEST_SCREEN_CAPTURE");
            android.content.Intent intent2 = getIntent();
            if (intent2 != null) {
                intent2.removeExtra("REQUEST_SCREEN_CAPTURE");
            }
            if (Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "Please authorize screen capture to start snipping", 0).show();
                requestScreenCapture();
            }
        }
    }

    public final void requestScreenCapture() {
        Object systemService = getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Opens the system consent dialog; the result goes to the ActivityResultHandler registered
        // with id 1.
        this.screenCaptureLauncher.launch(((MediaProjectionManager) systemService).createScreenCaptureIntent());
    }

    /**
     * Maps the service's static flags to three states: disabled, running without capture, and
     * running with capture ready. Only the middle state makes the status text tappable, so the
     * user can ask for capture consent again.
     */
    public final void updateOverlayStatus() {
        if (FloatingBubbleService.serviceRunning) {
            MaterialSwitch materialSwitch = this.switchOverlay;
            materialSwitch.setChecked(true);
            if (FloatingBubbleService.captureActive) {
                TextView textView = this.tvStatus;
                textView.setText("🟢 Active (Ready to snip from any app)");
                TextView textView2 = this.tvStatus;
                textView2.setTextColor(ContextCompat.getColor(this, R.color.primary_emerald));
                TextView textView3 = this.tvStatus;
                textView3.setOnClickListener(null);
            } else {
                TextView textView4 = this.tvStatus;
                textView4.setText("⚠️ Screen capture needed — Tap here to authorize");
                TextView textView5 = this.tvStatus;
                textView5.setTextColor(ContextCompat.getColor(this, android.R.color.holo_orange_light));
                TextView textView6 = this.tvStatus;
                textView6.setOnClickListener(new MainClickListener(this, 0));
            }
        } else {
            MaterialSwitch materialSwitch2 = this.switchOverlay;
            materialSwitch2.setChecked(false);
            TextView textView7 = this.tvStatus;
            textView7.setText("⚪ Disabled");
            TextView textView8 = this.tvStatus;
            textView8.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            TextView textView9 = this.tvStatus;
            textView9.setOnClickListener(null);
        }
    }

    public final void updateAccountStatus() {
        UploadManager uploadManager2 = this.uploadManager;
        // A stored non-empty token counts as signed in; the email is read from the same
        // preferences.
        String jwtToken = uploadManager2.prefs.getString("jwt_token", null);
        if (!(jwtToken == null || jwtToken.length() == 0)) {
            TextView textView = this.tvUserStatus;
            UploadManager uploadManager3 = this.uploadManager;
            textView.setText("🟢 Connected as " + uploadManager3.prefs.getString("user_email", null));
            TextView textView2 = this.tvUserStatus;
            textView2.setTextColor(ContextCompat.getColor(this, R.color.primary_emerald));
            Button button2 = this.btnLogin;
            button2.setText("Connected");
            Button button3 = this.btnLogin;
            button3.setEnabled(false);
            EditText editText = this.etEmail;
            UploadManager uploadManager4 = this.uploadManager;
            editText.setText(uploadManager4.prefs.getString("user_email", null));
            EditText editText2 = this.etPassword;
            // A fixed mask fills the password field; the stored password is not read or shown.
            editText2.setText("••••••••");
            EditText editText3 = this.etEmail;
            editText3.setEnabled(false);
            EditText editText4 = this.etPassword;
            editText4.setEnabled(false);
            return;
        }

        // With no token, the form is reset to accept credentials, undoing the disabled state a
        // signed-in session sets.
        TextView textView3 = this.tvUserStatus;
        textView3.setText("Not connected. Sign in so snips go directly to your account.");
        TextView textView4 = this.tvUserStatus;
        textView4.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        Button button4 = this.btnLogin;
        button4.setText("Connect Account");
        Button button5 = this.btnLogin;
        button5.setEnabled(true);
        EditText editText5 = this.etEmail;
        editText5.setEnabled(true);
        EditText editText6 = this.etPassword;
        editText6.setEnabled(true);
    }
}
