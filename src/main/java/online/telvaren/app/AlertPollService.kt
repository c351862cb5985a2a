package online.telvaren.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Фоновый foreground-сервис: опрашивает сайт и поднимает нативные
 * уведомления со звуком, когда приложение свёрнуто или закрыто.
 */
class AlertPollService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private var started = false

    /**
     * Re-posts itself every POLL_MS on the main looper. The single-thread executor runs polls one
     * at a time, so a slow request delays the next poll instead of overlapping it.
     */
    private val tick = object : Runnable {
        override fun run() {
            executor.execute { pollOnce() }
            handler.postDelayed(this, POLL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        NotificationHelper.ensureChannels(this)
    }

    /**
     * After startForegroundService, startForeground must follow promptly, so it runs on every
     * start command, not only the first.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NotificationHelper.ID_SYNC, NotificationHelper.syncNotification(this))
        // Repeated start commands must not add a second self-rescheduling tick chain.
        if (!started) {
            started = true
            handler.post(tick)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        // Interrupts a poll that is still running.
        executor.shutdownNow()
        super.onDestroy()
    }

    private fun pollOnce() {
        // Without a session cookie for the site there is no session to poll with, so this tick is
        // skipped.
        val cookies = CookieManager.getInstance().getCookie(siteUrl) ?: return
        if (!cookies.contains("PHPSESSID") && !cookies.contains("telvaren")) return

        val body = try {
            // The timestamp makes each URL unique so no cache can answer with an old response.
            val url = URL("$alertsUrl&_=${System.currentTimeMillis()}")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                // A redirect, such as one to a login page, counts as a non-2xx code and ends the
                // tick.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cookie", cookies)
                setRequestProperty("User-Agent", "TelvarenApp/1.1")
            }
            val code = conn.responseCode
            // Rejected credentials stop the service. onDestroy then removes the pending tick.
            if (code == 401 || code == 403) {
                stopSelf()
                return
            }
            if (code !in 200..299) return
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            return
        }

        try {
            val json = JSONObject(body)
            // Uses the incoming-message id, falls back to latest_message_id, then 0.
            val latestMsg = json.optLong("latest_incoming_message_id", json.optLong("latest_message_id", 0L))
            val latestNotif = json.optLong("latest_notification_id", 0L)
            val prevMsg = AlertStore.lastMessageId(this)
            val prevNotif = AlertStore.lastNotificationId(this)

            // With nothing stored yet, the current ids become the baseline, so the existing
            // backlog raises no alerts.
            if (prevMsg <= 0L && prevNotif <= 0L) {
                AlertStore.remember(this, latestMsg, latestNotif)
                return
            }

            when {
                latestMsg > prevMsg && !TelvarenApp.isInForeground -> {
                    NotificationHelper.alert(
                        this,
                        "message",
                        getString(R.string.alert_message_title),
                        getString(R.string.alert_message_body),
                    )
                }
                latestNotif > prevNotif && !TelvarenApp.isInForeground -> {
                    val items = json.optJSONArray("items")
                    var text = ""
                    if (items != null && items.length() > 0) {
                        text = items.optJSONObject(0)?.optString("message").orEmpty()
                    }
                    NotificationHelper.alert(
                        this,
                        "notify",
                        getString(R.string.alert_notify_title),
                        if (text.isNotBlank()) text else getString(R.string.alert_notify_body),
                    )
                }
            }

            // Stored even while in the foreground, so events seen there are not alerted later.
            AlertStore.remember(this, latestMsg, latestNotif)
        } catch (_: Exception) {
            // ignore malformed response
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val POLL_MS = 20_000L
        /** The site's address; a run on this machine points it at a stand-in for the site. */
        @Volatile
        var siteUrl = "https://portal.example/"
        private val alertsUrl get() = "${siteUrl}api/notifications/unread?after_notification_id=0"

        fun start(context: Context) {
            val intent = Intent(context, AlertPollService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
