// Stand-in for the Square Point of Sale SDK (com.squareup.sdk:point-of-sale-sdk), which no registry
// reachable here serves.
// It stands in for the Point of Sale app too: a simulated reader takes a card for the total, unless
// the seller cancels or the request asks for something it can't take.
package com.squareup.sdk.pos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

public class PointOfSaleActivity extends Activity {
    private static boolean inProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent request = getIntent();
        final int total = request.getIntExtra(PosClient.EXTRA_PREFIX + "TOTAL_AMOUNT", -1);
        String tenders = request.getStringExtra(PosClient.EXTRA_PREFIX + "TENDER_TYPES");
        if (inProgress) { fail(ChargeRequest.ErrorCode.TRANSACTION_ALREADY_IN_PROGRESS, "A transaction is already in progress", false); return; }
        if (total < 1 || tenders == null || !tenders.contains("CARD")) { fail(ChargeRequest.ErrorCode.INVALID_REQUEST, "Invalid charge request", false); return; }
        inProgress = true;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView prompt = new TextView(this);
        prompt.setText(String.format("Charge %d.%02d %s", total / 100, total % 100, request.getStringExtra(PosClient.EXTRA_PREFIX + "CURRENCY_CODE")));
        Button card = new Button(this);
        card.setText("Tap card");
        // The result comes back only when a button is pressed: AUTO_RETURN_TIMEOUT_MS and the
        // client ID are never read, while the real app checks the client ID and returns on its own
        // after the timeout.
        card.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra(PosClient.EXTRA_PREFIX + "CLIENT_TRANSACTION_ID", UUID.randomUUID().toString());
            data.putExtra(PosClient.EXTRA_PREFIX + "SERVER_TRANSACTION_ID", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
            inProgress = false;
            setResult(RESULT_OK, data);
            finish();
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> fail(ChargeRequest.ErrorCode.TRANSACTION_CANCELED, "The transaction was canceled", true));
        layout.addView(prompt);
        layout.addView(card);
        layout.addView(cancel);
        setContentView(layout);
    }

    private void fail(ChargeRequest.ErrorCode code, String description, boolean ends) {
        if (ends) inProgress = false;
        Intent data = new Intent();
        data.putExtra(PosClient.EXTRA_PREFIX + "ERROR_CODE", code.name());
        data.putExtra(PosClient.EXTRA_PREFIX + "ERROR_DESCRIPTION", description);
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
