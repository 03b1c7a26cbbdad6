// Stand-in for the runtime's shared component type (what the SDK's own APIs run on).
package com.tencent.mm.plugin.appbrand;

import android.content.Context;

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent;

public class AppBrandComponentWxaShared extends AppBrandComponent {
    public AppBrandComponentWxaShared(Context context) {
        super(context);
    }
}
