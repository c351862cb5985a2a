/*
 * Checks app start and MainActivity's onCreate under Robolectric, reading the WebView back out of
 * the content frame. The first test touches only the application, so the notification channels
 * must already exist once the app starts, without any activity. The others check what onCreate
 * loads, registers, requests and starts, and how an alert's open intent picks the page.
 */
package online.telvaren.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun webOf(activity: MainActivity) =
        activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test
    fun appStartCreatesTheChannels() {
        // The messages and notify channels have high importance and each has its own raw sound;
        // the sync channel is low and silent.
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val messages = manager.getNotificationChannel(NotificationHelper.CHANNEL_MESSAGES)
        val notify = manager.getNotificationChannel(NotificationHelper.CHANNEL_NOTIFY)
        val sync = manager.getNotificationChannel(NotificationHelper.CHANNEL_SYNC)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, messages.importance)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notify.importance)
        // A raw resource's sound address ends in its resource id, so the check compares that last
        // segment with R.raw.message.
        assertTrue(messages.sound.toString().endsWith("/${R.raw.message}"))
        assertTrue(notify.sound.toString().endsWith("/${R.raw.notify}"))
        assertEquals(NotificationManager.IMPORTANCE_LOW, sync.importance)
        assertNull(sync.sound)
    }

    @Test
    fun mainScreenShowsTheSiteWithTheBridge() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val web = shadowOf(webOf(activity))
        // With no data in the launch intent, the default siteUrl is loaded; this depends on
        // AlertPollServiceTest restoring it afterwards.
        assertEquals("https://portal.example/", web.lastLoadedUrl)
        assertEquals(AlertStore.deviceToken(app), web.lastAdditionalHttpHeaders["X-Device-Token"])
        assertTrue(webOf(activity).settings.javaScriptEnabled)
        assertTrue(web.getJavascriptInterface("TelvarenApp") is AlertJsBridge)
        // onCreate asks for this permission only from API 33, so the check holds only when the
        // test runs at that level or later.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // nextStartedService is the start request that AlertPollService.start recorded.
        assertEquals(AlertPollService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(TelvarenApp.isInForeground)
        // setup() ran onResume, which set the flag, and pausing clears it again.
        controller.pause()
        assertFalse(TelvarenApp.isInForeground)
    }

    @Test
    fun alertOpensItsPage() {
        // savedIntent is the intent the alert's PendingIntent would fire; its path /messages is
        // loaded as the site address followed by messages.
        val intent: Intent = shadowOf(NotificationHelper.openIntent(app, "/messages")).savedIntent
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals("https://portal.example/messages", shadowOf(webOf(activity)).lastLoadedUrl)
    }
}
