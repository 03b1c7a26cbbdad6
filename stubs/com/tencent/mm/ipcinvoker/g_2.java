// Stand-in for the runtime's IPC result callback with its error paths.
package com.tencent.mm.ipcinvoker;

public abstract class g_2<T> implements f_2<T> {
    public void onCaughtInvokeException(Exception e) {
    }

    public void onBridgeNotFound() {
    }
}
