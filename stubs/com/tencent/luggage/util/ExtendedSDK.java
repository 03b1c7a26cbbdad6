// Stand-in for the runtime's registry of extended SDKs; the host adds the names it embeds.
package com.tencent.luggage.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ExtendedSDK {
    public static final Set<String> installed = new CopyOnWriteArraySet<>();

    public static boolean has(String name) {
        return installed.contains(name);
    }
}
