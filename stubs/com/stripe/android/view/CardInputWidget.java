// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, old token API). The served 8.x/9.x
// builds that still have TokenCallback need the pre-AndroidX support library, whose resources
// don't link beside androidx here, and Stripe's token service can't be reached: the token is
// made here, after the checks Stripe's API makes on a card.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

/** One row for the card number, expiry (MM/YY) and CVC. */
public class CardInputWidget extends LinearLayout {
    private final EditText number, expiry, cvc;

    public CardInputWidget(Context context) {
        this(context, null);
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        number = field(context, "Card number", 2f);
        expiry = field(context, "MM/YY", 1f);
        cvc = field(context, "CVC", 1f);
    }

    private EditText field(Context context, String hint, float weight) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (hint.equals("MM/YY")) field.setInputType(InputType.TYPE_CLASS_DATETIME);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    /** The card entered, or null while a field is incomplete. */
    public Card getCard() {
        String n = number.getText().toString().replaceAll("[\\s-]", "");
        String[] e = expiry.getText().toString().trim().split("/");
        String c = cvc.getText().toString().trim();
        if (n.isEmpty() || e.length != 2 || c.isEmpty()) return null;
        try {
            return new Card(n, Integer.parseInt(e[0].trim()), Integer.parseInt(e[1].trim()), c);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
