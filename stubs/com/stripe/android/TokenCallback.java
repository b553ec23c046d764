// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, old token API). The served 8.x/9.x
// builds that still have TokenCallback need the pre-AndroidX support library, whose resources
// don't link beside androidx here, and Stripe's token service can't be reached: the token is
// made here, after the checks Stripe's API makes on a card.
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onError(Exception error);
    void onSuccess(Token token);
}
