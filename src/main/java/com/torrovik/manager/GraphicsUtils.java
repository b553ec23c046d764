/*
 * Static helpers that read resources through MyApplication.getMyApplicationContext(), so callers
 * need no Context of their own. They convert dp to pixels, resolve colours and drawables, and
 * build resource URIs.
 */
package com.torrovik.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;

public class GraphicsUtils {

    public static int dpToPx(float dp) {
        Context context = MyApplication.getMyApplicationContext();
        Resources r = context.getResources();
        // applyDimension scales by the display density and the cast truncates: 10.5 dp at density
        // 1.5 gives 15.75, which becomes 15.
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                r.getDisplayMetrics()
        );

        return px;
    }

    public static int getColor(int color) {
        Resources resources = MyApplication.getMyApplicationContext().getResources();

        int current = resources.getColor(color);

        return current;
    }

    public static Uri uriForDrawable(int resource) {
        Resources resources = MyApplication.getMyApplicationContext().getResources();

        Uri imageUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + resources.getResourcePackageName(resource) + '/' + resources.getResourceTypeName(resource) +
                '/' + resources.getResourceEntryName(resource));

        return imageUri;
    }

    public static Drawable drawableForResource(int resource) {
        return MyApplication.getMyApplicationContext().getResources().getDrawable(resource);
    }

}
