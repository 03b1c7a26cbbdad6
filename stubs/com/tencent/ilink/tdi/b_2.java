// Stand-in for the runtime's login types: the login scene.
package com.tencent.ilink.tdi;

public final class b_2 {
    public enum w {
        kTdiLoginSceneThirdApp
    }
}
