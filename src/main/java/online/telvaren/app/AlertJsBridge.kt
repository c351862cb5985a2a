package online.telvaren.app

import android.webkit.JavascriptInterface

/** Сигнал от сайта в момент появления alert. */
class AlertJsBridge(private val activity: MainActivity) {

    /**
     * Called by page script on the WebView bridge thread, not the UI thread.
     */
    @JavascriptInterface
    fun onAlert(kind: String?, title: String?, body: String?) {
        // Any kind other than "message", including null, is treated as "notify".
        val k = if (kind == "message") "message" else "notify"
        activity.runOnUiThread {
            activity.onWebAlert(k, title.orEmpty(), body.orEmpty())
        }
    }

    @JavascriptInterface
    fun setMuted(muted: String?) {
        // Only "1" or "true" in any case mutes; null or anything else unmutes.
        val on = muted == "1" || muted.equals("true", ignoreCase = true)
        AlertStore.setMuted(activity, on)
    }
}
