// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

/** The card a transaction was made with, as the reader read it. */
public class Card {
    private final String lastFourDigits;
    private final CardIssuer cardIssuer;

    Card(String number) {
        lastFourDigits = number.substring(number.length() - 4);
        if (number.startsWith("4")) cardIssuer = CardIssuer.Visa;
        else if (number.matches("5[1-5].*|2[2-7].*")) cardIssuer = CardIssuer.MasterCard;
        else if (number.matches("3[47].*")) cardIssuer = CardIssuer.Amex;
        else if (number.matches("6011.*|65.*")) cardIssuer = CardIssuer.Discover;
        else if (number.matches("(50|5[6-9]|6[0-9]).*")) cardIssuer = CardIssuer.Maestro;
        else cardIssuer = null;
    }

    public String getLastFourDigits() {
        return lastFourDigits;
    }

    public CardIssuer getCardIssuer() {
        return cardIssuer;
    }
}
