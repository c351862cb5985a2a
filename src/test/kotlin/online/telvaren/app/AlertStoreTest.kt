/*
 * Checks AlertStore's saved values on the Robolectric application: the device token keeps its
 * value across calls, and each remembered id only ever rises, apart from the other.
 */
package online.telvaren.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlertStoreTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun deviceTokenIsMadeOnce() {
        val token = AlertStore.deviceToken(app)
        assertEquals(token, AlertStore.deviceToken(app))
    }

    @Test
    fun rememberedIdsNeverMoveBack() {
        AlertStore.remember(app, 50, 7)
        // 40 is below 50, so the message id stays 50, while 9 is above 7 and replaces the
        // notification id.
        AlertStore.remember(app, 40, 9)
        assertEquals(50, AlertStore.lastMessageId(app))
        assertEquals(9, AlertStore.lastNotificationId(app))
    }
}
