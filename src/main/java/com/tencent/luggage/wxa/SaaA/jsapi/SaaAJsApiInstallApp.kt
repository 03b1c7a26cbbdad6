/*
 * Handles the installApp call from a mini program. It resolves the filePath argument through the
 * component's file system, reads the archive's package info, and continues only when the archive
 * declares the host app's own package name. installApp then builds an ACTION_VIEW intent for the
 * package installer, choosing the URI scheme by API level, and answers the callback with "ok" or
 * "fail". Each early exit reports its own fail message.
 */
package com.tencent.luggage.wxa.SaaA.jsapi

import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandAsyncJsApi
import com.tencent.mm.plugin.appbrand.jsapi.AppBrandComponent
import com.tencent.mm.sdk.platformtools.Log
import com.tencent.mm.sdk.platformtools.Util

import java.io.File

import org.json.JSONObject

class SaaAJsApiInstallApp: AppBrandAsyncJsApi<AppBrandComponent>() {

    companion object {
        const val NAME = "installApp"
        private const val TAG = "SaaA.SaaAJsApiInstallApp"
        const val CTRL_INDEX = -2
    }

    override fun invoke(component: AppBrandComponent, data: JSONObject, callbackId: Int) {
        val path = data.optString("filePath", "")
        // Covers both a missing key and an empty value, since optString falls back to "" when the
        // key is absent.
        if (Util.isNullOrNil(path)) {
            component.callback(callbackId, makeReturnJson("fail:filePath invalid"))
            return
        }

        val srcFile = component.fileSystem.getAbsoluteFile(path)
        if (srcFile == null || !srcFile.exists()) {
            Log.e(TAG, "file is null, return")
            component.callback(callbackId, makeReturnJson("fail:file is not exist"))
            return
        }

        val packageManager = component.context.packageManager
        // Flags 0 asks for basic package info only; null here means Android could not parse the
        // file as an APK.
        val packageInfo =
            packageManager.getPackageArchiveInfo(srcFile.absolutePath, 0)


        if (packageInfo == null) {
            component.callback(callbackId, makeReturnJson("fail:unable to get apk info"))
            return
        }

        // A null applicationInfo compares as null, which never equals the context package name, so
        // it also fails here.
        if (packageInfo.applicationInfo?.packageName != component.context.packageName) {
            component.callback(callbackId, makeReturnJson("fail:package name is not identical"))
            return
        }

        installApp(srcFile.absolutePath, component, callbackId)
    }


    private fun installApp(path: String, component: AppBrandComponent, opCallbackId: Int) {
        val context = component.context
        val apkFile = File(path)
        val version: Int = Build.VERSION.SDK_INT

        val apkFileUri = if (version < Build.VERSION_CODES.N) {
            Uri.fromFile(apkFile)
        } else {
            // The authority must match a FileProvider declared in the manifest under this exact
            // name, or getUriForFile throws and the call fails.
            FileProvider.getUriForFile(
                context,
                context.packageName + ".external.fileprovider",
                apkFile
            )
        }

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkFileUri, "application/vnd.android.package-archive")
            if (version >= Build.VERSION_CODES.N) {
                // The assignment replaces all existing flags, so it has to come before addFlags;
                // in the reverse order it would erase FLAG_ACTIVITY_NEW_TASK.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            // Needed because the context may not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            com.tencent.luggage.wxa.bk.b_2.a(context, installIntent)
            context.startActivity(installIntent)
            // "ok" means the installer screen was launched, not that the installation finished.
            component.callback(opCallbackId, makeReturnJson("ok"))
        } catch (e: Exception) {
            Log.printErrStackTrace(TAG, e, "install app failed! %s", installIntent)
            component.callback(opCallbackId, makeReturnJson("fail"))
        }
    }

}
