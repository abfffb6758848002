/*
 * Custom view that lets the user drag out a rectangle and darkens everything outside it. Touch
 * events build cropRect from the press point and the current finger position, and onDraw paints a
 * scrim around that rectangle with a border and corner dots. On release, a rectangle larger than
 * 20 pixels on both sides is reported to the CropChangeListener. Anything smaller is cleared and
 * reported as null. reset clears the selection the same way.
 */
package com.velrevo.snipper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import callbacks.CropChangeListener;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CropOverlayView extends View {

    private final Paint borderPaint;

    private final Paint cornerPaint;
    private CropChangeListener onCropChangedListener;
    private float startX;
    private float startY;

    private final Paint scrimPaint;
    private boolean isDragging;
    /**
     * Null means no selection. Because it is built with min and max, left never exceeds right and
     * top never exceeds bottom.
     */
    private RectF cropRect;

    public final RectF getCropRect() {
        return this.cropRect;
    }

    public final CropChangeListener getOnCropChangedListener() {
        return this.onCropChangedListener;
    }

    public CropOverlayView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);


        Paint paint = new Paint();
        // Semi-transparent black used to dim the area outside the selection.
        paint.setColor(Color.parseColor("#99000000"));
        paint.setStyle(Paint.Style.FILL);

        this.scrimPaint = paint;

        paint = new Paint();
        paint.setColor(Color.parseColor("#10B981"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
        paint.setAntiAlias(true);

        this.borderPaint = paint;
        paint = new Paint();
        paint.setColor(Color.parseColor("#34D399"));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        this.cornerPaint = paint;
    }

    public void onDraw(Canvas canvas) {
        // Throws NullPointerException straight away if canvas is null.
        canvas.getClass();
        super.onDraw(canvas);
        RectF rectF = this.cropRect;
        // A zero-width or zero-height rectangle, such as the one made on ACTION_DOWN, counts as no
        // selection and gets the full-screen scrim.
        if (rectF != null && !(rectF.width() <= 0.0f) && !(rectF.height() <= 0.0f)) {
            // Four non-overlapping strips: a full-width band above, left and right strips spanning
            // the rectangle's height, and a full-width band below. Because they don't overlap, the
            // translucent scrim darkens evenly.
            canvas.drawRect(0.0f, 0.0f, (float) this.getWidth(), rectF.top, this.scrimPaint);
            canvas.drawRect(0.0f, rectF.top, rectF.left, rectF.bottom, this.scrimPaint);
            canvas.drawRect(rectF.right, rectF.top, (float) this.getWidth(), rectF.bottom, this.scrimPaint);
            canvas.drawRect(0.0f, rectF.bottom, (float) this.getWidth(), (float) this.getHeight(), this.scrimPaint);
            canvas.drawRect(rectF, this.borderPaint);
            // A dot of radius 10 sits on each corner of the selection.
            canvas.drawCircle(rectF.left, rectF.top, 10.0f, this.cornerPaint);
            canvas.drawCircle(rectF.right, rectF.top, 10.0f, this.cornerPaint);
            canvas.drawCircle(rectF.left, rectF.bottom, 10.0f, this.cornerPaint);
            canvas.drawCircle(rectF.right, rectF.bottom, 10.0f, this.cornerPaint);
        } else {
            canvas.drawRect(0.0f, 0.0f, (float) this.getWidth(), (float) this.getHeight(), this.scrimPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.getClass();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.startX = event.getX();
                this.startY = event.getY();
                // Starts a zero-size rectangle at the press point, which onDraw treats as empty
                // until the finger moves.
                this.cropRect = new RectF(this.startX, this.startY, this.startX, this.startY);
                this.isDragging = true;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move that doesn't follow a press handled here leaves the rectangle untouched.
                if (this.isDragging) {
                    float currentX = event.getX();
                    float currentY = event.getY();
                    // Example: a start of (100,200) and a finger at (40,260) give
                    // RectF(40,200,100,260), so dragging up or left still yields a well-formed
                    // rectangle.
                    this.cropRect = new RectF(Math.min(this.startX, currentX), Math.min(this.startY, currentY), Math.max(this.startX, currentX), Math.max(this.startY, currentY));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture is finalized exactly like a lift.
            case MotionEvent.ACTION_CANCEL:
                this.isDragging = false;
                RectF finalRect = this.cropRect;
                if (finalRect != null) {
                    // Selections of 20px or less on either side are discarded
                    if (finalRect.width() > 20.0f && finalRect.height() > 20.0f) {
                        CropChangeListener listener = this.onCropChangedListener;
                        if (listener != null) {
                            listener.onCropChanged(finalRect);
                        }
                    } else {
                        this.cropRect = null;
                        CropChangeListener listener = this.onCropChangedListener;
                        if (listener != null) {
                            listener.onCropChanged(null);
                        }
                    }
                }
                invalidate();
                return true;
        }
        // Any other action is left to View's default handling.
        return super.onTouchEvent(event);
    }

    /**
     * Clears the selection, redraws with the full scrim, and reports null so the listener sees the
     * same state as after a discarded drag.
     */
    public final void reset() {
        this.cropRect = null;
        this.invalidate();
        CropChangeListener listener = this.onCropChangedListener;
        if (listener != null) {
            listener.onCropChanged((RectF)null);
        }

    }

    public final void setOnCropChangedListener(CropChangeListener cropChangeListener) {
        this.onCropChangedListener = cropChangeListener;
    }


    public CropOverlayView(Context context) {
        // Flag 6 has bits 2 and 4 set, so both the null attrs and the 0 style are replaced by
        // their defaults.
        this(context, null, 0, 6 , null);
    }

    /**
     * Bit 2 set means attrs become null, and bit 4 set means defStyleAttr becomes 0; otherwise the
     * passed values are kept.
     */
    public CropOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int flag, DefaultConstructorMarker kw) {
        this(context,
                (( flag & 2 ) == 0 ? attrs : null ),
                (( flag & 4 ) == 0 ? defStyleAttr : 0));
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        // Flag 4 keeps the given attrs and forces style 0.
        this(context, attrs, 0, 4, (DefaultConstructorMarker)null);
    }


}
