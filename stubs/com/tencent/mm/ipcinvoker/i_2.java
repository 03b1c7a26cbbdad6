// Stand-in for the runtime's IPC invoker. This host has one process, the main one: a task for it runs
// here, and its result crosses back through a Parcel as between processes; another process has no bridge.
package com.tencent.mm.ipcinvoker;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.mm.sdk.platformtools.MMApplicationContext;

public final class i_2 {
    @SuppressWarnings("unchecked")
    public static <I, R> void a(String process, I data, Class<? extends c_2<I, R>> task, f_2<R> callback) {
        g_2<R> errors = callback instanceof g_2 ? (g_2<R>) callback : null;
        if (!MMApplicationContext.getMainProcessName().equals(process)) {
            if (errors != null) errors.onBridgeNotFound();
            return;
        }
        try {
            ((c_2<I, R>) task.getField("INSTANCE").get(null)).invoke(data, result -> callback.onCallback(viaParcel(result)));
        } catch (Exception e) {
            if (errors != null) errors.onCaughtInvokeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <R> R viaParcel(R result) {
        if (result == null) return null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable((Parcelable) result, 0);
            parcel.setDataPosition(0);
            return (R) parcel.readParcelable(result.getClass().getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
