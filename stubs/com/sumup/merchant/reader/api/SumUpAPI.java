// Stand-in for the SumUp reader SDK (com.sumup.merchant.reader), which no registry serves.
package com.sumup.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;

import java.math.RoundingMode;

/**
 * Opens the SDK's screens (ReaderActivity) for login, checkout and payment settings; each answers
 * through onActivityResult with "smp-result-code" (1 = success), "smp-message" and, for a
 * checkout, "smp-tx-code" and the "tx-info" bundle.
 */
public class SumUpAPI {
    public static boolean isLoggedIn() {
        return SumUpState.prefs().getString("accessToken", null) != null;
    }

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        Intent intent = new Intent(activity, ReaderActivity.class).setAction(ReaderActivity.ACTION_LOGIN);
        intent.putExtra("affiliate-key", login.affiliateKey);
        intent.putExtra("access-token", login.accessToken);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        Intent intent = new Intent(activity, ReaderActivity.class).setAction(ReaderActivity.ACTION_CHECKOUT);
        intent.putExtra("total", payment.total.setScale(2, RoundingMode.HALF_UP).toPlainString());
        intent.putExtra("currency", payment.currency.name());
        intent.putExtra("title", payment.title);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openPaymentSettingsActivity(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ReaderActivity.class).setAction(ReaderActivity.ACTION_SETTINGS), requestCode);
    }
}
