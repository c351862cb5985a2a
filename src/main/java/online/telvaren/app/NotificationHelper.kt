package online.telvaren.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object NotificationHelper {
    const val CHANNEL_MESSAGES = "telvaren_messages"
    const val CHANNEL_NOTIFY = "telvaren_notifications"
    const val CHANNEL_SYNC = "telvaren_sync"
    const val ID_SYNC = 7101
    private const val ID_MESSAGE = 7102
    private const val ID_NOTIFY = 7103

    fun ensureChannels(context: Context) {
        // Channels exist only on API 26+. Below that, sound and priority come from each
        // notification's builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val audio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Once a channel id exists, its sound, importance and vibration stay fixed. Creating it
        // again only updates the name and description, so changing these settings needs a new
        // channel id.
        val messages = NotificationChannel(
            CHANNEL_MESSAGES,
            context.getString(R.string.channel_messages),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.channel_messages_desc)
            setSound(soundUri(context, R.raw.message), audio)
            enableVibration(true)
        }

        val notify = NotificationChannel(
            CHANNEL_NOTIFY,
            context.getString(R.string.channel_notify),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.channel_notify_desc)
            setSound(soundUri(context, R.raw.notify), audio)
            enableVibration(true)
        }

        // Low importance and no sound, because this channel only carries the persistent
        // foreground-service notice.
        val sync = NotificationChannel(
            CHANNEL_SYNC,
            context.getString(R.string.channel_sync),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = context.getString(R.string.channel_sync_desc)
            setSound(null, null)
            enableVibration(false)
        }

        manager.createNotificationChannel(messages)
        manager.createNotificationChannel(notify)
        manager.createNotificationChannel(sync)
    }

    private fun soundUri(context: Context, rawRes: Int): Uri =
        Uri.parse("android.resource://${context.packageName}/$rawRes")
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    /**
     * The request code comes from the path, so each path gets its own PendingIntent.
     * FLAG_UPDATE_CURRENT refreshes an existing one with the same code, and FLAG_IMMUTABLE is
     * required on API 31+.
     */
    fun openIntent(context: Context, path: String = "/"): PendingIntent {
        val url = "https://portal.example$path"
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            data = Uri.parse(url)
        }
        return PendingIntent.getActivity(
            context,
            path.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun alert(context: Context, kind: String, title: String, body: String) {
        ensureChannels(context)
        // When muted, nothing is posted at all, not just the sound.
        if (AlertStore.isMuted(context)) return

        val isMessage = kind == "message"
        val channel = if (isMessage) CHANNEL_MESSAGES else CHANNEL_NOTIFY
        // One fixed id per kind, so a new alert replaces the previous one of that kind instead of
        // stacking.
        val id = if (isMessage) ID_MESSAGE else ID_NOTIFY
        val path = if (isMessage) "/messages" else "/notifications"

        // Blank title or body falls back to the kind's default strings.
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(ContextCompat.getColor(context, R.color.accent))
            .setContentTitle(title.ifBlank { context.getString(if (isMessage) R.string.alert_message_title else R.string.alert_notify_title) })
            .setContentText(body.ifBlank { context.getString(if (isMessage) R.string.alert_message_body else R.string.alert_notify_body) })
            .setStyle(NotificationCompat.BigTextStyle().bigText(body.ifBlank { context.getString(if (isMessage) R.string.alert_message_body else R.string.alert_notify_body) }))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(openIntent(context, path))
            .build()

        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS not granted
        }
    }

    /**
     * Ongoing and silent. It stays up while the service runs in the foreground.
     */
    fun syncNotification(context: Context): Notification {
        return NotificationCompat.Builder(context, CHANNEL_SYNC)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(ContextCompat.getColor(context, R.color.accent))
            .setContentTitle(context.getString(R.string.sync_title))
            .setContentText(context.getString(R.string.sync_body))
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(openIntent(context, "/"))
            .build()
    }
}
