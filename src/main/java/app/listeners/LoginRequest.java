package app.listeners;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.emoji2.text.q_2;

import j3.a0;
import j3.t_2;
import j3.v_2;
import j3.w_2;
import j3.y_2;

import java.util.regex.Pattern;

import org.json.JSONObject;

import w2.p_2;

/**
 * Posts the email and password as JSON to the login endpoint. On success it stores the token and
 * the email in prefs.
 */
public final class LoginRequest extends r2.f implements p_2 {
    public final q_2 prefsHolder;
    public final String email;
    public final String password;

    public LoginRequest(q_2 prefsHolder, String str, String str2, p2.d_2 completion) {
        super(completion);
        this.prefsHolder = prefsHolder;
        this.email = str;
        this.password = str2;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        // Each run works on a fresh copy built by h.
        return ((LoginRequest) h((e3.m_2) obj, (p2.d_2) obj2)).i(m2.g_2.c);
    }

    @Override
    public final p2.d_2 h(Object obj, p2.d_2 completion) {
        return new LoginRequest(this.prefsHolder, this.email, this.password, completion);
    }

    @Override
    public final Object i(Object result) {
        Object obj;
        q_2 holder = this.prefsHolder;
        SharedPreferences prefs = (SharedPreferences) holder.b_2;
        r3.d_2.J(result);
        try {
            JSONObject jsonBody = new JSONObject();
            String email = this.email;
            String password = this.password;
            jsonBody.put("email", d3.f.c0(email).toString());
            jsonBody.put("password", password);
            String requestJson = jsonBody.toString();
            requestJson.getClass();
            Pattern pattern = j3.p_2.d;
            // If the content type can't be parsed, mediaType stays null and the body is still
            // built.
            j3.p_2 mediaType = null;
            try {
                mediaType = r3.l_2.r("application/json");
            } catch (IllegalArgumentException ignored) {
            }
            w_2 requestBody = r3.l_2.j(requestJson, mediaType);
            c0.d_2 builder = new c0.d_2();
            builder.f("https://api.acme.example/api/v1/auth/login");
            builder.d("POST", requestBody);
            v_2 request = builder.a();
            t_2 client = (t_2) holder.c;
            client.getClass();
            y_2 response = new n3.i_2(client, request).c();
            a0 responseBody = response.g;
            String responseText = responseBody != null ? responseBody.s() : "";
            int i = response.d;
            // Any status outside 200–299 is a failure. The message is the body's "error" field,
            // "Login failed" when that field is absent, or a status text when the body isn't JSON.
            if (!(200 <= i && i < 300)) {
                String message;
                try {
                    message = new JSONObject(responseText).optString("error", "Login failed");
                } catch (Exception ignored) {
                    message = "Login failed with status " + response.d;
                }
                Exception exception = new Exception(message);
                return new m2.d_2(new m2.c_2(exception));
            }
            JSONObject json = new JSONObject(responseText);
            // "accessToken" is preferred, and "token" is tried only when it is empty. optString
            // returns "" for a missing key, and "" counts as no token.
            String accessToken = json.optString("accessToken");
            accessToken.getClass();
            if (accessToken.length() <= 0) {
                accessToken = json.optString("token");
            }
            accessToken.getClass();
            if (accessToken.length() == 0) {
                Exception exception2 = new Exception("No access token returned from server");
                return new m2.d_2(new m2.c_2(exception2));
            }
            // After saving the token and email, the result is the email read back from prefs, or
            // "" if that read returns null.
            prefs.edit().putString("jwt_token", accessToken).apply();
            String emailTrimmed = d3.f.c0(email).toString();
            prefs.edit().putString("user_email", emailTrimmed).apply();
            String accessToken2 = prefs.getString("user_email", null);
            obj = accessToken2 != null ? accessToken2 : "";
        } catch (Exception exception3) {
            // Network and JSON errors are logged and returned as a failure value rather than
            // thrown.
            Log.e("UploadManager", "Login exception", exception3);
            obj = new m2.c_2(exception3);
        }
        // Every path ends wrapped in m2.d_2; failures carry an m2.c_2 inside.
        return new m2.d_2(obj);
    }
}
