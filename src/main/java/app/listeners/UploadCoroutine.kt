/*
 * Handles account login and snip upload for the app. Login shows a toast and refreshes the account
 * status on success, and re-enables its button on failure. uploadSnip reads the "jwt_token"
 * preference, sends the image as a multipart POST on the IO dispatcher, and on success records the
 * next question number and slot in preferences. UploadCoroutine stores the login arguments as a
 * suspend block, so a scope can launch the login call.
 */
package app.listeners

import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import com.velrevo.snipper.MainActivity
import com.velrevo.snipper.UploadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.UUID

suspend fun MainActivity.login(email: String, password: String) {
        val result = uploadManager.login(email, password)
        result.onSuccess {
            Toast.makeText(this, "Connected to MockPrep!", Toast.LENGTH_SHORT).show()
            updateAccountStatus()
        }
        result.onFailure { err ->
            Toast.makeText(this, "Login error: ${err.message}", Toast.LENGTH_LONG).show()
            // Re-enables the button after a failed attempt so the user can try again.
            btnLogin.isEnabled = true
            btnLogin.text = "Connect Account"
        }
    }

/**
 * Errors come back as Result.failure instead of being thrown, so callers handle both outcomes
 * through onSuccess and onFailure.
 */
suspend fun UploadManager.uploadSnip(bitmap: Bitmap, questionNumber: Int, slot: String): Result<String> {
        // execute() blocks the thread, so the whole upload runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val token = prefs.getString("jwt_token", null)
            // A missing or empty token fails at once, before any compression or network work.
            if (token.isNullOrEmpty()) {
                return@withContext Result.failure(Exception("Not logged in. Please open MockPrep Snipper and sign in."))
            }

            try {
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.WEBP, 88, stream)
                val imageBytes = stream.toByteArray()

                val boundary = UUID.randomUUID().toString()
                // For example, question 5 and slot "A" give "snip_q5_A.webp".
                val fileName = "snip_q${questionNumber}_${slot}.webp"
                val multipartBody = MultipartBody.Builder(boundary)
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("image", fileName, imageBytes.toRequestBody("image/webp".toMediaTypeOrNull()))
                    .addFormDataPart("questionNumber", questionNumber.toString())
                    .addFormDataPart("slot", slot)
                    .build()

                val request = Request.Builder()
                    .url("https://api.mockprep.example/api/v1/mocks/snip-upload")
                    .addHeader("Authorization", "Bearer $token")
                    .post(multipartBody)
                    .build()

                val response = client.newCall(request).execute()
                val body = response.body?.string() ?: ""

                if (response.code in 200..299) {
                    // Stores the question after the one just sent, so uploading question 5 saves
                    // 6.
                    prefs.edit().putInt("last_q_num", questionNumber + 1).apply()
                    prefs.edit().putString("last_slot", slot).apply()
                    Result.success("Question #$questionNumber ($slot) attached!")
                } else {
                    // Uses the server's "error" field when the body is a JSON object. An empty or
                    // non-JSON body makes JSONObject throw, so the message falls back to the
                    // status code.
                    val errMsg = try {
                        JSONObject(body).optString("error", "Upload failed: ${response.code}")
                    } catch (e: Exception) {
                        "Upload failed: ${response.code}"
                    }
                    Result.failure(Exception(errMsg))
                }
            } catch (e: Exception) {
                // Covers compression, network and I/O exceptions, which are logged and returned as
                // failures.
                Log.e("UploadManager", "uploadSnip error", e)
                Result.failure(e)
            }
        }
    }

/** The block that Connect Account launches on the settings screen's lifecycle scope. */
class UploadCoroutine(
    private val activity: MainActivity,
    private val email: String,
    private val password: String,
    @Suppress("UNUSED_PARAMETER") completion: kotlin.coroutines.Continuation<Unit>?,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    /**
     * Each launch runs activity.login with the email and password given at construction.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = activity.login(email, password)
}
