// Stand-in for the messenger SDK's auth request.
package com.tencent.mm.opensdk.modelmsg;

public final class SendAuth {
    public static class Req {
        public String scope;
        public String transaction;
    }
}
