// Stand-in for the runtime's hook on intents that leave for other apps: it logs them.
package com.tencent.luggage.wxa.bk;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.platformtools.Log;

public final class b_2 {
    public static void a(Context context, Intent intent) {
        Log.i("IntentHook", context.getPackageName() + " starts " + intent);
    }
}
