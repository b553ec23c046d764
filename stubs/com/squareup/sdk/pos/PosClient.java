// Stand-in for the Square Point of Sale SDK (com.squareup.sdk:point-of-sale-sdk), which no registry
// reachable here serves.
package com.squareup.sdk.pos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Builds the charge intent for the Point of Sale app (PointOfSaleActivity here) and reads its answer. */
public class PosClient {
    static final String EXTRA_PREFIX = "com.squareup.pos.";
    private final Context context;
    private final String applicationId;

    PosClient(Context context, String applicationId) {
        this.context = context;
        this.applicationId = applicationId;
    }

    /**
     * Every intent goes to PointOfSaleActivity in this app, so starting it cannot fail for want of
     * the Point of Sale app, as it can with the real SDK.
     */
    public Intent createChargeIntent(ChargeRequest request) {
        Intent intent = new Intent(context, PointOfSaleActivity.class).setAction(EXTRA_PREFIX + "action.CHARGE");
        intent.putExtra(EXTRA_PREFIX + "CLIENT_ID", applicationId);
        intent.putExtra(EXTRA_PREFIX + "TOTAL_AMOUNT", request.totalAmount);
        intent.putExtra(EXTRA_PREFIX + "CURRENCY_CODE", request.currencyCode.name());
        intent.putExtra(EXTRA_PREFIX + "AUTO_RETURN_TIMEOUT_MS", request.autoReturnMillis);
        StringBuilder tenders = new StringBuilder();
        for (ChargeRequest.TenderType type : request.tenderTypes) tenders.append(tenders.length() > 0 ? "," : "").append(type.name());
        intent.putExtra(EXTRA_PREFIX + "TENDER_TYPES", tenders.toString());
        return intent;
    }

    public void openPointOfSalePlayStoreListing() {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.squareup")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public ChargeRequest.Success parseChargeSuccess(Intent data) {
        return new ChargeRequest.Success(data.getStringExtra(EXTRA_PREFIX + "CLIENT_TRANSACTION_ID"), data.getStringExtra(EXTRA_PREFIX + "SERVER_TRANSACTION_ID"));
    }

    public ChargeRequest.Error parseChargeError(Intent data) {
        String code = data.getStringExtra(EXTRA_PREFIX + "ERROR_CODE");
        return new ChargeRequest.Error(code == null ? ChargeRequest.ErrorCode.UNEXPECTED : ChargeRequest.ErrorCode.valueOf(code), data.getStringExtra(EXTRA_PREFIX + "ERROR_DESCRIPTION"));
    }
}
