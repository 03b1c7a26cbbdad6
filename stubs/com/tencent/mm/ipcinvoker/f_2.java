// Stand-in for the runtime's IPC result callback.
package com.tencent.mm.ipcinvoker;

public interface f_2<T> {
    void onCallback(T data);
}
