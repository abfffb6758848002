/*
 * Serves two callbacks in one class, chosen by kind. Kind 0 gets crop-rectangle changes through
 * onCropChanged, which just forwards to invoke, and shows CropOverlayActivity's bottom panel only
 * while a rectangle exists and is over 30 px on both sides. Any other kind turns a collection
 * element into text.
 */
package app.listeners;

import android.graphics.RectF;
import android.view.View;

import com.velrevo.snipper.CropOverlayActivity;

import callbacks.CropChangeListener;

public final class CropSelectionListener implements kotlin.jvm.functions.Function1, CropChangeListener {
    public final int kind;
    public final Object target;

    public CropSelectionListener(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final void onCropChanged(RectF rect) {
        invoke(rect);
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                CropOverlayActivity activity = (CropOverlayActivity) obj2;
                RectF rect = (RectF) obj;
                int i2 = CropOverlayActivity.NO_FLAGS;
                // For example, a 200x20 box hides the panel because its height is not over 30; NaN
                // sizes also count as too small.
                if (rect == null || !(rect.width() > 30.0f) || !(rect.height() > 30.0f)) {
                    View view = activity.bottomPanel;
                    if (view == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("bottomPanel");
                        throw null;
                    }
                    view.setVisibility(8);
                } else {
                    View view2 = activity.bottomPanel;
                    if (view2 == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("bottomPanel");
                        throw null;
                    }
                    view2.setVisibility(0);
                }
                return kotlin.Unit.INSTANCE;
            default:
                Object need = obj;
                // Comparing by reference writes "(this Collection)" for a collection that contains
                // itself, which avoids endless recursion.
                return need == (kotlin.collections.AbstractCollection) obj2 ? "(this Collection)" : String.valueOf(need);
        }
    }
}
