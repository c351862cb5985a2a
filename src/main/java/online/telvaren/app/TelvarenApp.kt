package online.telvaren.app

import android.app.Application

class TelvarenApp : Application() {
    override fun onCreate() {
        super.onCreate()
        NotificationHelper.ensureChannels(this)
    }

    companion object {
        /**
         * Read from the poll executor thread, so writes must be visible across threads.
         */
        @Volatile
        var isInForeground: Boolean = false
    }
}
