package online.telvaren.app

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object AlertStore {
    private const val PREFS = "telvaren_alerts"
    private const val KEY_LAST_MSG = "last_message_id"
    private const val KEY_LAST_NOTIF = "last_notification_id"
    private const val KEY_MUTED = "sounds_muted"
    private const val KEY_DEVICE = "device_token"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun lastMessageId(context: Context): Long = prefs(context).getLong(KEY_LAST_MSG, 0L)
    fun lastNotificationId(context: Context): Long = prefs(context).getLong(KEY_LAST_NOTIF, 0L)

    /**
     * Each id keeps the larger of the stored and the new value. Stored 50 and incoming 40 keeps
     * 50, so ids never move backwards.
     */
    fun remember(context: Context, messageId: Long, notificationId: Long) {
        prefs(context).edit()
            .putLong(KEY_LAST_MSG, maxOf(lastMessageId(context), messageId))
            .putLong(KEY_LAST_NOTIF, maxOf(lastNotificationId(context), notificationId))
            .apply()
    }

    /**
     * Created once and reused. A missing or blank value gets a new random token.
     */
    fun deviceToken(context: Context): String {
        val prefs = prefs(context)
        prefs.getString(KEY_DEVICE, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val token = "android-" + UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE, token).apply()
        return token
    }

    fun setMuted(context: Context, muted: Boolean) {
        prefs(context).edit().putBoolean(KEY_MUTED, muted).apply()
    }

    /**
     * Sounds are on until the page mutes them.
     */
    fun isMuted(context: Context): Boolean = prefs(context).getBoolean(KEY_MUTED, false)
}
