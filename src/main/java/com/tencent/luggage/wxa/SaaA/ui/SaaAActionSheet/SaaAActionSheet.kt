/*
 * Keeps one shared action sheet. When first built, it registers for activity lifecycle callbacks
 * and from then on remembers the last activity to pause that is not SheetActivity. show() starts
 * SheetActivity from the application context, and its dialog either shares the app's label through
 * JsApiShowShareActionSheet.share or finishes the remembered activity.
 */
package com.tencent.luggage.wxa.SaaA.ui.SaaAActionSheet

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.tencent.luggage.wxa.SaaA.jsapi.JsApiShowShareActionSheet
import com.tencent.mm.sdk.platformtools.MMApplicationContext
import java.lang.ref.WeakReference

/**
 * The SDK's action sheet. show() has no context of the caller, so it starts the sheet's own
 * activity; the activity that pauses under it is the mini program's, which "Close" finishes.
 */
class SaaAActionSheet private constructor() : Application.ActivityLifecycleCallbacks {
    companion object {
        /**
         * The sheet is built on the first getInstance call, and only pauses after that are
         * tracked.
         */
        private val sheet by lazy { SaaAActionSheet() }

        fun getInstance(): SaaAActionSheet = sheet
    }

    /**
     * A weak reference, so once the activity is collected get() returns null and Close does
     * nothing.
     */
    private var miniProgram = WeakReference<Activity>(null)

    /**
     * MMApplicationContext must already hold a context when the instance is first built.
     */
    init {
        (MMApplicationContext.getContext().applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    fun show() {
        val context = MMApplicationContext.getContext()
        // FLAG_ACTIVITY_NEW_TASK is needed because the application context is not an Activity.
        context.startActivity(Intent(context, SheetActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onActivityPaused(activity: Activity) {
        // The sheet's own pauses are skipped, so Close never targets the sheet.
        if (activity !is SheetActivity) miniProgram = WeakReference(activity)
    }

    /**
     * Only pauses matter; the other callbacks are required by the interface and do nothing.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    class SheetActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Item 0 shares and item 1 closes. Tapping an item or Cancel dismisses the dialog, and
            // the dismiss listener then finishes SheetActivity.
            AlertDialog.Builder(this)
                .setItems(arrayOf("Share", "Close")) { _, which ->
                    if (which == 0) JsApiShowShareActionSheet.share(this, applicationInfo.loadLabel(packageManager).toString())
                    else getInstance().miniProgram.get()?.finish()
                }
                .setNegativeButton("Cancel", null)
                .setOnDismissListener { finish() }
                .show()
        }
    }
}
