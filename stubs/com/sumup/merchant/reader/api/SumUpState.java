// Stand-in for the SumUp reader SDK (com.sumup.merchant.reader), which no registry serves.
package com.sumup.merchant.reader.api;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's saved state: the merchant logged in. */
public class SumUpState {
    static SharedPreferences prefs;

    public static synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("sumup-sdk", Context.MODE_PRIVATE);
    }

    static SharedPreferences prefs() {
        if (prefs == null) throw new IllegalStateException("SumUpState.init has not been called");
        return prefs;
    }
}
