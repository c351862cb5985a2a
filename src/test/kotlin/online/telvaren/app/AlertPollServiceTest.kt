package online.telvaren.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.webkit.CookieManager
import java.time.Duration
import online.telvaren.site.PortalSite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertPollServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val site = PortalSite()
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId != NotificationHelper.CHANNEL_SYNC }

    @Before
    fun pointAtTheStandIn() {
        // siteUrl is shared static state, so the After step must restore it, or MainActivityTest,
        // which expects the default address, would load this server.
        AlertPollService.siteUrl = site.url
        TelvarenApp.isInForeground = false
    }

    @After
    fun closeTheStandIn() {
        AlertPollService.siteUrl = "https://portal.example/"
        site.close()
    }

    /**
     * The cookie is set before the service is created so that its first poll already sends it, and
     * idling the main looper runs what startCommand queued there.
     */
    private fun start(cookie: String) = Robolectric.buildService(AlertPollService::class.java).also {
        CookieManager.getInstance().setCookie(site.url, cookie)
        it.create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Moves the main looper's clock 20 seconds ahead without real waiting, so that the service's
     * next delayed tick runs.
     */
    private fun nextTick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))

    private fun waitUntil(done: () -> Boolean) {
        // Waits up to 10 seconds of real time, checking every 20 ms; on timeout, check throws
        // IllegalStateException with the message.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "the poll did not finish in time" }
            Thread.sleep(20)
        }
    }

    @Test
    fun pollAlertsWhatGrewWhileNotInFront() {
        // Both server lists draw ids from one counter, so the old message gets id 1 and the old
        // notification id 2; the first poll stores these as the baseline and posts nothing.
        val cookie = site.signIn()
        site.addMessage(cookie, "old message")
        site.addNotification(cookie, "old notification")
        val service = start(cookie)
        val foreground = shadowOf(service.get())
        assertEquals(NotificationHelper.ID_SYNC, foreground.lastForegroundNotificationId)
        assertEquals(NotificationHelper.CHANNEL_SYNC, foreground.lastForegroundNotification.channelId)

        waitUntil { AlertStore.lastNotificationId(app) == 2L }
        assertEquals(1L, AlertStore.lastMessageId(app))
        assertEquals(0, posted.size)

        // The new message gets id 3, which is above the stored 1, so one alert appears on the
        // messages channel.
        site.addMessage(cookie, "hello")
        nextTick()
        waitUntil { posted.isNotEmpty() }
        assertEquals(NotificationHelper.CHANNEL_MESSAGES, posted.single().channelId)

        site.addNotification(cookie, "Ваш заказ готов")
        nextTick()
        waitUntil { posted.any { it.channelId == NotificationHelper.CHANNEL_NOTIFY } }
        // The notification's text reaches the alert body unchanged.
        val notify = posted.single { it.channelId == NotificationHelper.CHANNEL_NOTIFY }
        assertEquals("Ваш заказ готов", notify.extras.getString(Notification.EXTRA_TEXT))
        service.destroy()
    }

    @Test
    fun pollInFrontOnlyStoresIds() {
        val cookie = site.signIn()
        site.addNotification(cookie, "old")
        val service = start(cookie)
        waitUntil { AlertStore.lastNotificationId(app) == 1L }
        // While the app is in front, the next poll still stores id 2 but posts nothing.
        TelvarenApp.isInForeground = true
        site.addNotification(cookie, "new")
        nextTick()
        waitUntil { AlertStore.lastNotificationId(app) == 2L }
        assertEquals(0, posted.size)
        service.destroy()
    }

    @Test
    fun cookiesWithoutSessionSkipTheTick() {
        val cookie = site.signIn()
        site.addNotification(cookie, "old")
        // The starting cookie has no PHPSESSID, so the first tick is skipped without stopping the
        // service; once the session cookie is set, the next tick stores id 1.
        val service = start("lang=ru")
        CookieManager.getInstance().setCookie(site.url, cookie)
        nextTick()
        waitUntil { AlertStore.lastNotificationId(app) == 1L }
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }

    @Test
    fun rejectedSessionStopsTheService() {
        // The server answers 401 to an unknown session, and the service then stops itself.
        val service = start("PHPSESSID=unknown")
        waitUntil { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
    }
}
