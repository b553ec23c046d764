// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, old token API). The served 8.x/9.x
// builds that still have TokenCallback need the pre-AndroidX support library, whose resources
// don't link beside androidx here, and Stripe's token service can't be reached: the token is
// made here, after the checks Stripe's API makes on a card. Its id ends with the card's brand and last
// four, which the server stand-in reads where the real server would fetch the token from Stripe.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {
    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.publishableKey = publishableKey;
    }

    /** Makes a card token off the main thread and answers on the main thread. */
    public void createToken(final Card card, final TokenCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override public void run() {
                final Exception error = check(card);
                main.post(new Runnable() {
                    @Override public void run() {
                        if (error != null) callback.onError(error);
                        else callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24)
                                + "_" + card.getBrand().replace(' ', '_') + "_" + card.getLast4(), card));
                    }
                });
            }
        }, "stripe-token").start();
    }

    private Exception check(Card card) {
        if (publishableKey == null || !publishableKey.startsWith("pk_"))
            return new IllegalArgumentException("Invalid Publishable Key: You must use a valid publishable key to create a token.");
        if (!card.validateNumber()) return new IllegalArgumentException("Your card number is incorrect.");
        if (!card.validateExpiryDate()) return new IllegalArgumentException("Your card's expiration date is invalid.");
        if (!card.validateCVC()) return new IllegalArgumentException("Your card's security code is invalid.");
        return null;
    }
}
