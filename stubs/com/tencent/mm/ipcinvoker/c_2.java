// Stand-in for the runtime's IPC task: runs in the target process and answers through the callback.
package com.tencent.mm.ipcinvoker;

public interface c_2<I, R> {
    void invoke(I input, f_2<R> callback);
}
