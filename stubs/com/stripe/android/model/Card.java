// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, old token API). The served 8.x/9.x
// builds that still have TokenCallback need the pre-AndroidX support library, whose resources
// don't link beside androidx here, and Stripe's token service can't be reached: the token is
// made here, after the checks Stripe's API makes on a card.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    /** The brand Stripe names from the number's first digits. */
    public String getBrand() {
        if (number == null) return "Unknown";
        if (number.matches("3[47].*")) return "American Express";
        if (number.matches("6[045].*")) return "Discover";
        if (number.matches("35.*")) return "JCB";
        if (number.matches("3[0689].*")) return "Diners Club";
        if (number.matches("4.*")) return "Visa";
        if (number.matches("(2[2-7]|5[0-5]|67).*")) return "MasterCard";
        return number.matches("62.*") ? "UnionPay" : "Unknown";
    }

    public String getLast4() {
        return number == null || number.length() < 4 ? null : number.substring(number.length() - 4);
    }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && validateCVC();
    }

    /** 12 to 19 digits passing the Luhn check. */
    public boolean validateNumber() {
        if (number == null || !number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** A month 1-12 in a year (two or four digits) not yet past. */
    public boolean validateExpiryDate() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) return false;
        int year = expYear < 100 ? 2000 + expYear : expYear;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR), thisMonth = now.get(Calendar.MONTH) + 1;
        return year > thisYear || (year == thisYear && expMonth >= thisMonth);
    }

    /** 3 digits, or 4 for American Express. */
    public boolean validateCVC() {
        if (cvc == null) return false;
        boolean amex = number != null && number.matches("3[47].*");
        return cvc.matches(amex ? "\\d{4}" : "\\d{3}");
    }
}
