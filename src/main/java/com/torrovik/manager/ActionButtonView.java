/*
 * Builds a tappable tile that inflates the fragment_action_button layout into itself and fills its
 * title, subtitle, image, background color and text colors from constructor arguments. The shorter
 * constructors chain down to the two full ones, supplying the primary color, a null user object or
 * a null handler. Both full constructors store the fields and then call init. A touch that ends
 * with ACTION_UP passes the tile and its user object to the ActionButtonHandler, if one was given.
 */
package com.torrovik.manager;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrovik.manager.smartimage.SmartImageView;

public class ActionButtonView extends LinearLayout {
    private final static String TAG = "Torrovik::" + ActionButtonView.class.getSimpleName();

    private Context mContext;
    private String mTitle;
    private String mSubtitle;
    private String mImageUrl;
    /**
     * Zero means no image resource; only the resource constructor sets it.
     */
    private int mImageResource;
    private int mColor;
    private Object mUserInfo;
    private TextMode mTextMode;
    private ActionButtonHandler mHandler;

    /**
     * The five bootstrap helpers parse fixed hex strings into color ints for use as the tile
     * color. The primary one is the default of the four-argument constructor.
     */
    public static int bootstrapPrimaryColor() {
        return Color.parseColor("#428bca"); // default
    }

    public static int bootstrapSuccessColor() {
        return Color.parseColor("#5cb85c"); // success
    }

    public static int bootstrapInfoColor() {
        return Color.parseColor("#5bc0de"); // info
    }

    public static int bootstrapWarningColor() {
        return Color.parseColor("#f0ac4e"); // warning
    }

    public static int bootstrapDangerColor() {
        return Color.parseColor("#d9534f"); // danger
    }

    /**
     * Receives the tile and the user object given at construction, so one handler can serve many
     * tiles.
     */
    public interface ActionButtonHandler {
        void onSelect(ActionButtonView view, Object userInfo);
    }

    /**
     * Light gives white title and subtitle text and Dark gives black; a null mode keeps the
     * layout's own text colors.
     */
    public enum TextMode { Light, Dark }

    public ActionButtonView(Context context, TextMode textMode, String title, String subtitle) {
        this(context, textMode, title, subtitle, bootstrapPrimaryColor());
    }

    public ActionButtonView(Context context, TextMode mode, String title, String subtitle, int color) {
        this(context, mode, title, subtitle, color, null);
    }

    public ActionButtonView(Context context, TextMode mode, String title, String subtitle, int color, Object userInfo) {
        this(context, mode, title, subtitle, color, userInfo, null);
    }

    public ActionButtonView(Context context, TextMode mode, String title, String subtitle, String imageUrl, int color, Object userInfo) {
        this(context, mode, title, subtitle, imageUrl, color, userInfo, null);
    }

    public ActionButtonView(Context context, TextMode mode, String title, String subtitle, int imageResource, int color, Object userInfo) {
        this(context, mode, title, subtitle, imageResource, color, userInfo, null);
    }

    public ActionButtonView(Context context, TextMode mode, String title, String subtitle, int color, Object userInfo, ActionButtonHandler handler) {
        // A bare null cannot be an int, so this call resolves to the image URL constructor and
        // shows no image.
        this(context, mode, title, subtitle, null, color, userInfo, handler);
    }

    public ActionButtonView(Context context, TextMode textMode, String title, String subtitle, String imageUrl, int color, Object userInfo, ActionButtonHandler handler) {
        super(context);
        mContext = context;
        mColor = color;
        mUserInfo = userInfo;
        mHandler = handler;
        mTitle = title;
        mSubtitle = subtitle;
        mImageUrl = imageUrl;
        mTextMode = textMode;

        init();
    }

    public ActionButtonView(Context context, TextMode textMode, String title, String subtitle, int imageRes, int color, Object userInfo, ActionButtonHandler handler) {
        super(context);
        mContext = context;
        mColor = color;
        mUserInfo = userInfo;
        mHandler = handler;
        mTitle = title;
        mSubtitle = subtitle;
        mImageResource = imageRes;
        mTextMode = textMode;

        init();
    }

    private void init() {
        View view = inflate(mContext, R.layout.fragment_action_button, ActionButtonView.this);
        final ActionButtonView self = this;
        // Returning true consumes every touch event. The handler fires on any ACTION_UP, wherever
        // the finger is lifted.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && mHandler != null) {
                    mHandler.onSelect(self, mUserInfo);
                }
                return true;
            }
        });
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        SmartImageView imageView = (SmartImageView) view.findViewById(R.id.image);

        View container = view.findViewById(R.id.container);

        if (mTitle != null) {
            title.setText(mTitle);
        }

        if (mSubtitle != null) {
            subtitle.setText(mSubtitle);
        }

        // Each image source is applied only when given, and each constructor sets just one of
        // them.
        if (mImageUrl != null) {
            imageView.setImageUrl(mImageUrl);
        }

        if (mImageResource != 0) {
            imageView.setImageDrawable(GraphicsUtils.drawableForResource(mImageResource));
        }

        // The color goes on the inner container view, not on this layout.
        container.setBackgroundColor(mColor);

        if (mTextMode == TextMode.Dark) {
            title.setTextColor(GraphicsUtils.getColor(R.color.black));
            subtitle.setTextColor(GraphicsUtils.getColor(R.color.black));
        } else if (mTextMode == TextMode.Light) {
            title.setTextColor(GraphicsUtils.getColor(R.color.white));
            subtitle.setTextColor(GraphicsUtils.getColor(R.color.white));
        }
    }
}
