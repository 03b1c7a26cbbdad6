// Stand-in for androidx's FileProvider (served only as an AAR): content Uris for files under the app's
// files folder, which the SDK's manifest shares as "files".
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        String root = context.getFilesDir().getAbsolutePath() + "/";
        if (!file.getAbsolutePath().startsWith(root)) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + file);
        }
        return new Uri.Builder().scheme("content").authority(authority).appendPath("files")
                .appendEncodedPath(file.getAbsolutePath().substring(root.length())).build();
    }
}
