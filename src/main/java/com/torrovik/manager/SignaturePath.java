/*
 * Holds a signature as a list of strokes, each a list of x, y points, together with the size of
 * the pad it came from. Strokes are built by moveTo and lineTo while drawing, or rebuilt from
 * JSON, and JSONObject writes them back out. toPath turns them into an android Path, which
 * getBitmap scales and paints onto a bitmap.
 */
package com.torrovik.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The strokes of a signature, in the coordinates of the pad it was drawn on. As JSON:
 * {"width": 600, "height": 150, "strokes": [[[x, y], [x, y], ...], ...]}.
 */
public class SignaturePath {
    private final float mWidth;
    private final float mHeight;
    /**
     * Each inner list is one stroke; moveTo always opens a new one and lineTo appends to the last.
     */
    private final ArrayList<ArrayList<float[]>> mStrokes = new ArrayList<>();

    public SignaturePath(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public void moveTo(float x, float y) {
        mStrokes.add(new ArrayList<float[]>());
        lineTo(x, y);
    }

    public void lineTo(float x, float y) {
        // A lineTo before any moveTo starts a stroke instead of failing.
        if (mStrokes.isEmpty()) mStrokes.add(new ArrayList<float[]>());
        mStrokes.get(mStrokes.size() - 1).add(new float[]{x, y});
    }

    public boolean isEmpty() {
        return mStrokes.isEmpty();
    }

    /**
     * Null, or an object without a size and strokes, gives null.
     */
    public static SignaturePath fromJSONObject(JSONObject object) {
        if (object == null) return null;
        try {
            // A missing or non-numeric width, height, strokes entry or point coordinate throws
            // JSONException, which gives null.
            SignaturePath path = new SignaturePath((float) object.getDouble("width"), (float) object.getDouble("height"));
            JSONArray strokes = object.getJSONArray("strokes");
            for (int i = 0; i < strokes.length(); i++) {
                JSONArray points = strokes.getJSONArray(i);
                for (int j = 0; j < points.length(); j++) {
                    JSONArray point = points.getJSONArray(j);
                    // The first point of each array opens a stroke; an empty array adds no stroke
                    // at all.
                    if (j == 0) path.moveTo((float) point.getDouble(0), (float) point.getDouble(1));
                    else path.lineTo((float) point.getDouble(0), (float) point.getDouble(1));
                }
            }
            return path;
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject JSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("width", mWidth);
            object.put("height", mHeight);
            JSONArray strokes = new JSONArray();
            for (ArrayList<float[]> stroke : mStrokes) {
                JSONArray points = new JSONArray();
                for (float[] point : stroke) {
                    points.put(new JSONArray().put(point[0]).put(point[1]));
                }
                strokes.put(points);
            }
            object.put("strokes", strokes);
        } catch (JSONException e) {
            // put only fails on a NaN or infinite number, so that case is rethrown unchecked.
            throw new RuntimeException(e);
        }
        return object;
    }

    /**
     * Draws the strokes in black on a transparent bitmap of the given size, scaled to fit and kept
     * in proportion.
     */
    public Bitmap getBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The smaller ratio makes the whole signature fit: a 600 by 150 path drawn into 300 by 100
        // gives min(0.5, 0.67) = 0.5. Sizes under 1 count as 1, so a zero-size path does not
        // divide by zero.
        float scale = Math.min(width / Math.max(mWidth, 1f), height / Math.max(mHeight, 1f));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The pad's 2-pixel stroke is scaled but never drops below 1 pixel: a scale of 0.5 gives
        // 1.
        paint.setStrokeWidth(Math.max(2f * scale, 1f));

        canvas.drawPath(toPath(scale), paint);
        return bitmap;
    }

    Path toPath(float scale) {
        Path path = new Path();
        for (ArrayList<float[]> stroke : mStrokes) {
            for (int i = 0; i < stroke.size(); i++) {
                float x = stroke.get(i)[0] * scale, y = stroke.get(i)[1] * scale;
                if (i == 0) {
                    path.moveTo(x, y);
                    // A lone dot still shows.
                    path.lineTo(x + 0.1f, y);
                } else {
                    path.lineTo(x, y);
                }
            }
        }
        return path;
    }
}
