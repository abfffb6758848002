/*
 * Handles two buttons of MainActivity, chosen by action: 0 asks for screen-capture permission
 * through requestScreenCapture, and any other value starts a login. The login path reads the
 * e-mail and password fields and rejects empty ones with a toast. It then disables the login
 * button with a "Connecting..." label and launches UploadCoroutine in the activity's lifecycle
 * scope with both values.
 */
package app.listeners;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;

import com.velrevo.snipper.MainActivity;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.coroutines.EmptyCoroutineContext;

public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        MainActivity activity = this.activity;
        switch (i) {
            case 0:
                int i2 = MainActivity.NO_FLAGS;
                activity.requestScreenCapture();
                return;
            default:
                // Each view field is checked before use and throws
                // UninitializedPropertyAccessException naming the field when it is unset.
                EditText editText = activity.etEmail;
                if (editText == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("etEmail");
                    throw null;
                }
                String email = kotlin.text.StringsKt.trim((CharSequence) editText.getText().toString()).toString();
                EditText editText2 = activity.etPassword;
                if (editText2 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("etPassword");
                    throw null;
                }
                String password = editText2.getText().toString();
                // Both fields must be non-empty. The password is sent exactly as typed; only the
                // email passes through StringsKt.trim.
                if (email.length() == 0 || password.length() == 0) {
                    Toast.makeText(activity, "Please enter your email and password", 0).show();
                    return;
                }
                View view2 = activity.btnLogin;
                if (view2 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("btnLogin");
                    throw null;
                }
                // Disabling the button before the launch keeps a second tap from starting another
                // login while this one runs.
                view2.setEnabled(false);
                TextView textView = activity.btnLogin;
                if (textView == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("btnLogin");
                    throw null;
                }
                textView.setText("Connecting...");
                // lifecycleScope cancels the coroutine if the activity is destroyed.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UploadCoroutine(activity , email, password, null));
                return;
        }
    }
}
