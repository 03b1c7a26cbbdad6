// Stand-in for the platform's application context holder; the host sets the context. This stand-in
// runs in one process, the main one, which Android names after the package.
package com.tencent.mm.sdk.platformtools;

import android.content.Context;

public final class MMApplicationContext {
    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    public static String getMainProcessName() {
        return context.getPackageName();
    }
}
