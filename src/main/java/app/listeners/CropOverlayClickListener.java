/*
 * Handles the buttons of CropOverlayActivity, with the action number picking the button. Actions 0
 * to 2 select the question, solution or other slot, 3 and 4 step the question number down and up,
 * 5 closes the task, and any other value attaches the selection. Attaching maps the rectangle
 * drawn on CropOverlayView from view coordinates back into the screenshot bitmap and cuts out that
 * region. It then disables the attach button and launches AttachSnipCoroutine in the activity's
 * lifecycle scope with the crop, the question number and the current slot. Each view field throws
 * UninitializedPropertyAccessException if it is read before being set.
 */
package app.listeners;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;

import com.velrevo.snipper.CropOverlayActivity;
import com.velrevo.snipper.CropOverlayView;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.coroutines.EmptyCoroutineContext;

/**
 * There is one listener instance per button; the shared activity supplies every view and value the
 * actions read.
 */
public final class CropOverlayClickListener implements View.OnClickListener {
    public final int action;
    public final CropOverlayActivity activity;

    public CropOverlayClickListener(CropOverlayActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        CropOverlayActivity activity = this.activity;
        switch (i) {
            case 0:
                int i2 = CropOverlayActivity.NO_FLAGS;
                activity.selectSlot("question");
                return;
            case 1:
                int i3 = CropOverlayActivity.NO_FLAGS;
                activity.selectSlot("solution");
                return;
            case 2:
                int i4 = CropOverlayActivity.NO_FLAGS;
                activity.selectSlot("other");
                return;
            case 3:
                EditText editText = activity.qNumberInput;
                // The number stays 1 when StringsKt.toIntOrNull returns null, so an empty field still gives a
                // usable number.
                int qNum = 1;
                if (editText == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("etQNum");
                    throw null;
                }
                String text = editText.getText().toString();
                Integer parsed = kotlin.text.StringsKt.toIntOrNull(text);
                if (parsed != null) {
                    qNum = parsed.intValue();
                }
                // The decrement stops at 1. A field holding 1, 0, a negative number or text that
                // does not parse is left unchanged; for example, 3 becomes 2.
                if (qNum > 1) {
                    TextView textView = activity.qNumberInput;
                    if (textView == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("etQNum");
                        throw null;
                    }
                    textView.setText(String.valueOf(qNum - 1));
                    return;
                }
                return;
            case 4:
                EditText editText2 = activity.qNumberInput;
                int qNum2 = 1;
                if (editText2 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("etQNum");
                    throw null;
                }
                String text2 = editText2.getText().toString();
                Integer parsed2 = kotlin.text.StringsKt.toIntOrNull(text2);
                if (parsed2 != null) {
                    qNum2 = parsed2.intValue();
                }
                TextView textView2 = activity.qNumberInput;
                if (textView2 != null) {
                    // The increment has no upper bound: an empty or unparsable field becomes 2,
                    // and 2147483647 wraps to -2147483648 by int overflow.
                    textView2.setText(String.valueOf(qNum2 + 1));
                    return;
                } else {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("etQNum");
                    throw null;
                }
            case 5:
                int i5 = CropOverlayActivity.NO_FLAGS;
                // finishAndRemoveTask also removes the task from the recents list, not only this
                // activity.
                activity.finishAndRemoveTask();
                return;
            default:
                CropOverlayView cropOverlayView = activity.cropOverlayView;
                if (cropOverlayView == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("cropOverlayView");
                    throw null;
                }
                RectF selected = cropOverlayView.getCropRect();
                Bitmap bitmap = activity.screenshot;
                // A drawn rectangle and a loaded screenshot are both required; otherwise the user
                // is asked to draw a box.
                if (selected != null && bitmap != null) {
                    EditText editText3 = activity.qNumberInput;
                    if (editText3 == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("etQNum");
                        throw null;
                    }
                    String text3 = editText3.getText().toString();
                    Integer parsed3 = kotlin.text.StringsKt.toIntOrNull(text3);
                    int qNum3 = parsed3 != null ? parsed3.intValue() : 1;
                    String currentSlot = activity.currentSlot;
                    View view2 = activity.ivScreenshot;
                    if (view2 == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("ivScreenshot");
                        throw null;
                    }
                    float width = view2.getWidth();
                    View view3 = activity.ivScreenshot;
                    if (view3 == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("ivScreenshot");
                        throw null;
                    }
                    float height = view3.getHeight();
                    Matrix matrix = new Matrix();
                    RectF bitmapRect = new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight());
                    // If the image view has not been laid out yet, its width or height is 0 and
                    // the overlay's size is used instead. The negated comparison also catches NaN.
                    if (!(width > 0.0f)) {
                        View view4 = activity.cropOverlayView;
                        if (view4 == null) {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("cropOverlayView");
                            throw null;
                        }
                        width = view4.getWidth();
                    }
                    if (!(height > 0.0f)) {
                        View view5 = activity.cropOverlayView;
                        if (view5 == null) {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("cropOverlayView");
                            throw null;
                        }
                        height = view5.getHeight();
                    }
                    // The matrix fits the bitmap into the view with ScaleToFit.CENTER, using a
                    // uniform scale by the smaller ratio and centring the result. For example, a
                    // 1080x2400 bitmap in a 540x1000 view scales by 0.4167 to 450x1000 with a 45
                    // px side offset, so a crop edge at view x 90 maps to (90-45)/0.4167 = 108
                    // bitmap pixels.
                    matrix.setRectToRect(bitmapRect, new RectF(0.0f, 0.0f, width, height), Matrix.ScaleToFit.CENTER);
                    Matrix invertedMatrix = new Matrix();
                    // invert returns false when the mapping cannot be reversed; the crop is then
                    // dropped with a message.
                    if (!matrix.invert(invertedMatrix)) {
                        Toast.makeText(activity, "Failed to map crop coordinates", 0).show();
                        return;
                    }
                    RectF cropInBitmap = new RectF();
                    invertedMatrix.mapRect(cropInBitmap, selected);
                    // Clamping keeps left and top inside the bitmap and puts right and bottom at
                    // least one pixel past them. For example, a left of -12.5 truncates to -12 and
                    // clamps to 0, and a right of 1200 on a 1080-wide bitmap clamps to 1080.
                    int left = Math.max(0, Math.min((int) cropInBitmap.left, bitmap.getWidth() - 1));
                    int top = Math.max(0, Math.min((int) cropInBitmap.top, bitmap.getHeight() - 1));
                    int right = Math.max(left + 1, Math.min((int) cropInBitmap.right, bitmap.getWidth()));
                    int bottom = Math.max(top + 1, Math.min((int) cropInBitmap.bottom, bitmap.getHeight()));
                    int cropWidth = right - left;
                    int cropHeight = bottom - top;
                    if (cropWidth <= 0 || cropHeight <= 0) {
                        Toast.makeText(activity, "Crop area is invalid", 0).show();
                        return;
                    }
                    Bitmap cropped;
                    try {
                        // Any exception from createBitmap is shown in a toast, and the attach is
                        // abandoned.
                        cropped = Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight);
                    } catch (Exception e) {
                        Toast.makeText(activity, "Failed to crop image: " + e.getMessage(), 0).show();
                        return;
                    }
                    cropped.getClass();
                    View view6 = activity.btnAttach;
                    if (view6 == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("btnAttach");
                        throw null;
                    }
                    // The button is disabled and relabelled before the launch so it cannot start a
                    // second attach while the coroutine runs. lifecycleScope cancels the coroutine
                    // when the activity is destroyed.
                    view6.setEnabled(false);
                    TextView textView3 = activity.btnAttach;
                    if (textView3 != null) {
                        textView3.setText("Attaching...");
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AttachSnipCoroutine(activity, cropped, qNum3, currentSlot, null));
                        return;
                    } else {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("btnAttach");
                        throw null;
                    }
                }
                Toast.makeText(activity, "Please drag a box around the question first", 0).show();
                return;
        }
    }
}
