// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, old token API). The served 8.x/9.x
// builds that still have TokenCallback need the pre-AndroidX support library, whose resources
// don't link beside androidx here, and Stripe's token service can't be reached: the token is
// made here, after the checks Stripe's API makes on a card.
package com.stripe.android.model;

public class Token {
    private final String id;
    private final Card card;

    public Token(String id, Card card) {
        this.id = id;
        this.card = card;
    }

    public String getId() {
        return id;
    }
}
