/*
 * Shows a PadView inside an AlertDialog; the pad records finger strokes into a SignaturePath and
 * draws them as they go. When Done is pressed, the path is read from the pad. If it has strokes,
 * SignaturePath.getBitmap renders it at the pad's current size, and both the bitmap and the path
 * go to the callback. Cancel reports nothing.
 */
package com.torrovik.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pad to sign on with a finger. Done reports the drawing as a bitmap and as a SignaturePath;
 * with nothing drawn both are null.
 */
public class SignatureDialog extends BaseDialog {
    public interface Callback {
        void completed(android.graphics.Bitmap bitmap, SignaturePath path);
    }

    /**
     * Set through setCallback before Done is pressed; with none set, Done does nothing.
     */
    private Callback mCallback;
    private PadView mPad;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mPad = new PadView(getActivity());
        // Full dialog width and 150 dp high; this size becomes the path's coordinate space on the
        // first touch.
        mPad.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GraphicsUtils.dpToPx(150)));

        return new AlertDialog.Builder(getActivity())
                .setTitle("Signature")
                .setView(mPad)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mCallback == null) return;
                        SignaturePath path = mPad.mPath;
                        if (path == null || path.isEmpty()) {
                            mCallback.completed(null, null);
                        } else {
                            mCallback.completed(path.getBitmap(mPad.getWidth(), mPad.getHeight()), path);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }

    private static class PadView extends View {
        private SignaturePath mPath;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PadView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2f);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The path is made on the first touch, when the view has been laid out, so it records
            // the pad's real size.
            if (mPath == null) mPath = new SignaturePath(getWidth(), getHeight());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPath.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                mPath.lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Consuming the event is what makes the view receive the move and up events that
            // follow a down.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A scale of 1 draws the points in the pad's own pixels.
            if (mPath != null) canvas.drawPath(mPath.toPath(1f), mPaint);
        }
    }
}
