// Stand-in for the SumUp reader SDK (com.sumup.merchant.reader), which no registry serves.
// With no SumUp card reader here, a simulated reader takes the card: the payment is approved
// unless the customer cancels (Cancel) or the total isn't a payable amount.
package com.sumup.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.UUID;

public class ReaderActivity extends Activity {
    static final String ACTION_LOGIN = "com.sumup.merchant.reader.LOGIN";
    static final String ACTION_CHECKOUT = "com.sumup.merchant.reader.CHECKOUT";
    static final String ACTION_SETTINGS = "com.sumup.merchant.reader.SETTINGS";
    public static final int RESULT_CODE_SUCCESS = 1, RESULT_CODE_ERROR_GENERAL = 2, RESULT_CODE_ERROR_TRANSACTION_FAILED = 3, RESULT_CODE_ERROR_CANCELLED = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SumUpState.init(this);
        String action = getIntent().getAction();
        if (ACTION_LOGIN.equals(action)) {
            String token = getIntent().getStringExtra("access-token");
            // With no access token the login fails here, whereas SumUp's SDK shows its own login
            // form so the merchant can sign in.
            if (token == null || token.isEmpty()) { answer(RESULT_CODE_ERROR_GENERAL, "Login failed: no access token", null); return; }
            SumUpState.prefs().edit().putString("accessToken", token).apply();
            answer(RESULT_CODE_SUCCESS, "Logged in", null);
        } else if (ACTION_CHECKOUT.equals(action)) {
            final BigDecimal total;
            try { total = new BigDecimal(getIntent().getStringExtra("total")); } catch (RuntimeException e) { answer(RESULT_CODE_ERROR_GENERAL, "Invalid amount", null); return; }
            if (!SumUpAPI.isLoggedIn()) { answer(RESULT_CODE_ERROR_GENERAL, "Not logged in", null); return; }
            if (total.signum() <= 0) { answer(RESULT_CODE_ERROR_TRANSACTION_FAILED, "Invalid amount", null); return; }
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView prompt = new TextView(this);
            prompt.setText("Present card: " + total.toPlainString() + " " + getIntent().getStringExtra("currency"));
            Button card = new Button(this);
            card.setText("Tap card");
            card.setOnClickListener(v -> {
                Bundle txInfo = new Bundle();
                txInfo.putString("amount", total.toPlainString());
                txInfo.putString("currency", getIntent().getStringExtra("currency"));
                answer(RESULT_CODE_SUCCESS, "Transaction successful", txInfo);
            });
            Button cancel = new Button(this);
            cancel.setText("Cancel");
            cancel.setOnClickListener(v -> answer(RESULT_CODE_ERROR_CANCELLED, "Transaction cancelled", null));
            layout.addView(prompt);
            layout.addView(card);
            layout.addView(cancel);
            setContentView(layout);
        } else {
            // Any other action, payment settings included, finishes at once with success and shows
            // nothing, whereas SumUp opens a screen for setting up the card reader.
            answer(RESULT_CODE_SUCCESS, "Settings closed", null);
        }
    }

    private void answer(int code, String message, Bundle txInfo) {
        Intent data = new Intent();
        data.putExtra("smp-result-code", code);
        data.putExtra("smp-message", message);
        if (txInfo != null) {
            String txCode = "T" + UUID.randomUUID().toString().replace("-", "").substring(0, 9).toUpperCase();
            txInfo.putString("transaction_code", txCode);
            data.putExtra("smp-tx-code", txCode);
            data.putExtra("tx-info", txInfo);
        }
        setResult(code == RESULT_CODE_SUCCESS ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }
}
