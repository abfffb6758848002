package app.listeners;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.c0_2;

import com.velrevo.snipper.MainActivity;

import e3.p_2;

/**
 * action 0 requests screen capture. Any other action logs in with the typed email and password.
 */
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
                EditText editText = activity.etEmail;
                if (editText == null) {
                    x2.g_2.d("etEmail");
                    throw null;
                }
                String email = d3.f.c0(editText.getText().toString()).toString();
                EditText editText2 = activity.etPassword;
                if (editText2 == null) {
                    x2.g_2.d("etPassword");
                    throw null;
                }
                String password = editText2.getText().toString();
                // Both fields must be non-empty. The password is sent exactly as typed; only the
                // email passes through d3.f.c0.
                if (email.length() == 0 || password.length() == 0) {
                    Toast.makeText(activity, "Please enter your email and password", 0).show();
                    return;
                }
                View view2 = activity.btnLogin;
                if (view2 == null) {
                    x2.g_2.d("btnLogin");
                    throw null;
                }
                // The button is disabled and relabelled before the coroutine starts, so repeated
                // taps don't send a second login.
                view2.setEnabled(false);
                TextView textView = activity.btnLogin;
                if (textView == null) {
                    x2.g_2.d("btnLogin");
                    throw null;
                }
                textView.setText("Connecting...");
                p_2.f(c0_2.b(activity), null, new UploadCoroutine(activity , email, password, null), 3);
                return;
        }
    }
}
