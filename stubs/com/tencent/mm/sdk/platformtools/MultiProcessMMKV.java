// Stand-in for the platform's key-value store, over SharedPreferences: puts stay pending until commit.
package com.tencent.mm.sdk.platformtools;

import android.content.Context;
import android.content.SharedPreferences;

public final class MultiProcessMMKV {
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    private MultiProcessMMKV(SharedPreferences prefs) {
        this.prefs = prefs;
        this.editor = prefs.edit();
    }

    public static MultiProcessMMKV getMMKV(String name, int mode) {
        return new MultiProcessMMKV(MMApplicationContext.getContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public MultiProcessMMKV putString(String key, String value) {
        editor.putString(key, value);
        return this;
    }

    public boolean commit() {
        return editor.commit();
    }
}
