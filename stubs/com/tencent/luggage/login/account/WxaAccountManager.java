// Stand-in for the runtime's account manager: the device id is Android's id for this app and device.
package com.tencent.luggage.login.account;

import android.provider.Settings;

import com.tencent.mm.sdk.platformtools.MMApplicationContext;

public final class WxaAccountManager {
    public static String getDeviceId() {
        String id = Settings.Secure.getString(MMApplicationContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
