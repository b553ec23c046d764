// Stand-in for the Square Point of Sale SDK (com.squareup.sdk:point-of-sale-sdk), which no registry
// reachable here serves.
package com.squareup.sdk.pos;

import android.content.Context;

public class PosSdk {
    public static PosClient createClient(Context context, String applicationId) {
        if (applicationId == null || applicationId.isEmpty()) throw new IllegalArgumentException("applicationId is required");
        return new PosClient(context, applicationId);
    }
}
