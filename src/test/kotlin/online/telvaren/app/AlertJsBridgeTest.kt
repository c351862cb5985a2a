/*
 * Drives the AlertJsBridge that MainActivity registered on its WebView and reads back what
 * Robolectric's NotificationManager recorded. Each test builds a fresh activity with setup(),
 * which runs onCreate, so the bridge and the posted list start new for every test.
 */
package online.telvaren.app

import android.app.Notification
import android.app.NotificationManager
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertJsBridgeTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The WebView is the content frame's only child because onCreate passes it to setContentView,
     * and the bridge is looked up under the same name it was added with.
     */
    private val bridge = shadowOf(activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as WebView)
        .getJavascriptInterface("TelvarenApp") as AlertJsBridge
    /**
     * A getter, so every read sees the notifications posted up to that point.
     */
    private val posted get() = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * single throws when there are none or more than one on the channel, so each check also proves
     * exactly one post.
     */
    private fun posted(channel: String) = posted.single { it.channelId == channel }

    @Test
    fun pageAlertPostsOnTheKindsChannel() {
        // A blank title is replaced by the alert_message_title string, while the body passes
        // through unchanged.
        bridge.onAlert("message", " ", "Привет")
        val message = posted(NotificationHelper.CHANNEL_MESSAGES)
        assertEquals(activity.getString(R.string.alert_message_title), message.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Привет", message.extras.getString(Notification.EXTRA_TEXT))

        // The kind "chat" lands on the notify channel, and the null body is replaced by the
        // alert_notify_body string.
        bridge.onAlert("chat", "Заголовок", null)
        val notify = posted(NotificationHelper.CHANNEL_NOTIFY)
        assertEquals("Заголовок", notify.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(activity.getString(R.string.alert_notify_body), notify.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun mutedPageAlertsPostNothing() {
        // setMuted takes a string: "true" mutes and "0" unmutes, as the counts of 0 and then 1
        // show.
        bridge.setMuted("true")
        bridge.onAlert("message", "a", "b")
        assertEquals(0, posted.size)
        bridge.setMuted("0")
        bridge.onAlert("message", "a", "b")
        assertEquals(1, posted.size)
    }
}
