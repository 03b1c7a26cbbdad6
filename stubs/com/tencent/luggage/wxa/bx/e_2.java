// Stand-in for the runtime's empty IPC input.
package com.tencent.luggage.wxa.bx;

public final class e_2 {
    public static final e_2 a = new e_2();
}
