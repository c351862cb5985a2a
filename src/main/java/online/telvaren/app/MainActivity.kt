/*
 * Shows the site in a WebView with JavaScript and DOM storage on, and exposes an AlertJsBridge to
 * page scripts under the name TelvarenApp; that bridge calls back into onWebAlert, which hands
 * alerts to NotificationHelper. onCreate loads either the address carried by the launching intent
 * or AlertPollService.siteUrl, sending the device token as a header, then asks for notification
 * permission and starts the poll service. onResume and onPause keep TelvarenApp.isInForeground
 * true only while this screen is in front.
 */
package online.telvaren.app

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/** Главный экран: сайт в WebView и мост для его сигналов. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Keeps the site's links inside the app instead of handing them to a browser.
            webViewClient = WebViewClient()
            // Page scripts and the tests both find the bridge by this exact name, so renaming it
            // breaks both.
            addJavascriptInterface(AlertJsBridge(this@MainActivity), "TelvarenApp")
        }
        setContentView(web)
        // An alert's open intent carries the address of the page to show.
        val url = intent?.dataString ?: AlertPollService.siteUrl
        // Only this first request carries the header; pages reached later by links are loaded
        // without it.
        web.loadUrl(url, mapOf("X-Device-Token" to AlertStore.deviceToken(this)))

        // From API 33 notifications need a runtime grant; a refusal only keeps alerts from showing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        AlertPollService.start(this)
    }

    override fun onResume() {
        super.onResume()
        TelvarenApp.isInForeground = true
    }

    override fun onPause() {
        // The flag is cleared before super.onPause, so it is already false once the pause has run.
        TelvarenApp.isInForeground = false
        super.onPause()
    }

    /** Called on the UI thread by [AlertJsBridge]. */
    fun onWebAlert(kind: String, title: String, body: String) {
        NotificationHelper.alert(this, kind, title, body)
    }
}
