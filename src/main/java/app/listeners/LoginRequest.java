/*
 * A coroutine body that logs the user in over HTTP and returns either the stored e-mail or an
 * Exception as its value. invoke makes a fresh copy through create and runs invokeSuspend.
 * invokeSuspend posts the trimmed e-mail and the raw password as JSON with UploadManager's
 * OkHttpClient and reads accessToken, or else token, from a 2xx reply. It then saves the token and
 * the e-mail in UploadManager's SharedPreferences. execute is synchronous, so the body blocks its
 * thread until the reply arrives.
 */
package app.listeners;

import android.content.SharedPreferences;
import android.util.Log;

import com.velrevo.snipper.UploadManager;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlinx.coroutines.CoroutineScope;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.jvm.functions.Function2;

/**
 * The three fields are captured once and carried into every copy made by create.
 */
public final class LoginRequest extends SuspendLambda implements Function2<Object, Object, Object> {
    public final UploadManager prefsHolder;
    public final String email;
    public final String password;

    public LoginRequest(UploadManager prefsHolder, String str, String str2, Continuation completion) {
        super(2, completion);
        this.prefsHolder = prefsHolder;
        this.email = str;
        this.password = str2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((LoginRequest) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new LoginRequest(this.prefsHolder, this.email, this.password, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object obj;
        UploadManager holder = this.prefsHolder;
        SharedPreferences prefs = holder.prefs;
        // throwOnFailure rethrows if the starting value is a failed Result; the body has no
        // suspension points of its own.
        ResultKt.throwOnFailure(result);
        try {
            JSONObject jsonBody = new JSONObject();
            String email = this.email;
            String password = this.password;
            jsonBody.put("email", kotlin.text.StringsKt.trim((CharSequence) email).toString());
            jsonBody.put("password", password);
            String requestJson = jsonBody.toString();
            requestJson.getClass();
            MediaType mediaType = null;
            // If MediaType.get throws, mediaType stays null and the body is built without a media
            // type.
            try {
                mediaType = MediaType.get("application/json");
            } catch (IllegalArgumentException ignored) {
            }
            RequestBody requestBody = RequestBody.create(requestJson, mediaType);
            Request.Builder builder = new Request.Builder();
            builder.url("https://api.acme.example/api/v1/auth/login");
            builder.method("POST", requestBody);
            Request request = builder.build();
            OkHttpClient client = holder.client;
            client.getClass();
            Response response = client.newCall(request).execute();
            ResponseBody responseBody = response.body();
            // A missing body reads as "", which fails JSON parsing. On an error status this gives
            // "Login failed with status 401" for a 401, and on success it lands in the outer
            // catch.
            String responseText = responseBody != null ? responseBody.string() : "";
            int i = response.code();
            if (!(200 <= i && i < 300)) {
                String message;
                // A JSON error body supplies its "error" field; JSON without that field gives
                // "Login failed".
                try {
                    message = new JSONObject(responseText).optString("error", "Login failed");
                } catch (Exception ignored) {
                    message = "Login failed with status " + response.code();
                }
                Exception exception = new Exception(message);
                return exception;
            }
            JSONObject json = new JSONObject(responseText);
            String accessToken = json.optString("accessToken");
            accessToken.getClass();
            // optString returns "" for a missing key, so an empty accessToken falls back to token,
            // and if both are empty the login fails.
            if (accessToken.length() <= 0) {
                accessToken = json.optString("token");
            }
            accessToken.getClass();
            if (accessToken.length() == 0) {
                Exception exception2 = new Exception("No access token returned from server");
                return exception2;
            }
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the read just below already sees the new e-mail.
            prefs.edit().putString("jwt_token", accessToken).apply();
            String emailTrimmed = kotlin.text.StringsKt.trim((CharSequence) email).toString();
            prefs.edit().putString("user_email", emailTrimmed).apply();
            String accessToken2 = prefs.getString("user_email", null);
            obj = accessToken2 != null ? accessToken2 : "";
        } catch (Exception exception3) {
            // Network, I/O and parsing errors are logged and handed back as the value instead of
            // being thrown.
            Log.e("UploadManager", "Login exception", exception3);
            obj = exception3;
        }
        // Every path ends in a plain value: the e-mail, or the Exception that the caller fails with.
        return obj;
    }
}
