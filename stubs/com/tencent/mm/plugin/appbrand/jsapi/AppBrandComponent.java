// Stand-in for a mini program's component in the runtime (app service or page): its context, its
// file system (wxfile:// paths under the app's files folder), its callbacks and its UI thread.
package com.tencent.mm.plugin.appbrand.jsapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.platformtools.Log;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class AppBrandComponent {
    /** The answers given to the mini program's JS, by callback id. */
    public final Map<Integer, String> callbacks = new ConcurrentHashMap<>();
    /** The mini programs this one asked the runtime to open: "appId path extraData". */
    public final List<String> opened = new CopyOnWriteArrayList<>();
    private final Context context;

    public AppBrandComponent(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public FileSystem getFileSystem() {
        return new FileSystem();
    }

    public void callback(int callbackId, String json) {
        Log.i("AppBrandComponent", "callback " + callbackId + " " + json);
        callbacks.put(callbackId, json);
    }

    public void scheduleToUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void navigateToMiniProgram(String appId, String path, JSONObject extraData) {
        opened.add(appId + " " + path + " " + extraData);
    }

    public class FileSystem {
        public File getAbsoluteFile(String path) {
            return path.startsWith("wxfile://") ? new File(context.getFilesDir(), path.substring(9)) : null;
        }
    }
}
