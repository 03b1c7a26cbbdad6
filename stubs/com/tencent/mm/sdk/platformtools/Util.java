// Stand-in for the platform's small utilities.
package com.tencent.mm.sdk.platformtools;

import android.os.SystemClock;

public final class Util {
    public static boolean isNullOrNil(String s) {
        return s == null || s.isEmpty();
    }

    public static long currentTicks() {
        return SystemClock.elapsedRealtime();
    }
}
