/*
 * Builds a vertical, padded view for one Auth.Info.Panel in code. It picks a background colour
 * from the panel's type and adds a bold title and the content as white text when each is present.
 * It also adds a button that opens the action's URL in whatever app handles it.
 */
package com.torrovik.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrovik.manager.service.Auth;

/**
 * A notice from the server: title and content on the colour of its type (info, danger, success,
 * warning), with an optional button that opens the action's URL.
 */
public class PanelView extends LinearLayout {
    public PanelView(Context context, final Auth.Info.Panel panel) {
        super(context);
        setOrientation(VERTICAL);
        int padding = GraphicsUtils.dpToPx(10);
        setPadding(padding, padding, padding, padding);

        // Info is the fallback, so a null or unknown type gets the info colour.
        int color = R.color.bootstrapInfo;
        if (Auth.Info.Panel.TYPE_DANGER.equals(panel.type)) color = R.color.bootstrapDanger;
        else if (Auth.Info.Panel.TYPE_SUCCESS.equals(panel.type)) color = R.color.bootstrapSuccess;
        else if (Auth.Info.Panel.TYPE_WARNING.equals(panel.type)) color = R.color.bootstrapWarning;
        setBackgroundColor(GraphicsUtils.getColor(color));

        if (panel.title != null) {
            TextView title = new TextView(context);
            title.setText(panel.title);
            title.setTypeface(null, Typeface.BOLD);
            title.setTextColor(GraphicsUtils.getColor(R.color.white));
            addView(title);
        }

        if (panel.content != null) {
            TextView content = new TextView(context);
            content.setText(panel.content);
            content.setTextColor(GraphicsUtils.getColor(R.color.white));
            addView(content);
        }

        // A button is only added when there is a URL to open; its label is the action's title as
        // given.
        if (panel.action != null && panel.action.url != null) {
            Button button = new Button(context);
            button.setText(panel.action.title);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(panel.action.url));
                    // The flag lets the view start the activity from a context that is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            });
            // Wrap-content params keep the button at the size of its text instead of the panel's
            // full width.
            addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
