/*
 * Uploads a cropped bitmap for a question number and slot. On success it closes the overlay task;
 * on failure it restores the Attach button and shows the error. AttachSnipCoroutine stores the
 * bitmap and arguments as a suspend block, so a scope can launch the same attach call.
 */
package app.listeners

import android.graphics.Bitmap
import android.widget.Toast
import com.velrevo.snipper.CropOverlayActivity

suspend fun CropOverlayActivity.attach(bitmap: Bitmap, qNum: Int, slot: String) {
        val result = uploadManager.uploadSnip(bitmap, qNum, slot)
        result.onSuccess { msg ->
            Toast.makeText(this, "📸 $msg", Toast.LENGTH_LONG).show()
            // Close the overlay only once the snip is attached
            finishAndRemoveTask()
        }
        result.onFailure { err ->
            btnAttach.isEnabled = true
            btnAttach.text = "Attach to MockPrep"
            Toast.makeText(this, "Error: ${err.message}", Toast.LENGTH_LONG).show()
        }
    }

/** The block that Attach launches on the crop screen's lifecycle scope. */
class AttachSnipCoroutine(
    private val activity: CropOverlayActivity,
    private val bitmap: Bitmap,
    private val qNum: Int,
    private val slot: String,
    @Suppress("UNUSED_PARAMETER") completion: kotlin.coroutines.Continuation<Unit>?,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = activity.attach(bitmap, qNum, slot)
}
