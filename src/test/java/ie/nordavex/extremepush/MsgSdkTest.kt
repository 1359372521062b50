/*
 * Each test registers on the default EventBus before restore and unregisters after, so the events
 * list holds only what reached the bus during that test.
 */
package ie.nordavex.extremepush

import ie.nordavex.extremepush.network.ConnectionManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.junit.After
import org.junit.Before
import java.util.concurrent.CopyOnWriteArrayList

/** Starts the SDK against the push server stand-in (SdkTestBase) and records what reaches the event bus. */
abstract class MsgSdkTest : SdkTestBase() {
    val cm: ConnectionManager get() = ConnectionManager.getInstance()
    /**
     * ThreadMode.POSTING adds events on whatever thread posts them, so this list takes writes from
     * other threads while the test reads it.
     */
    val events = CopyOnWriteArrayList<Any>()

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(event: Any) {
        events.add(event)
    }

    @Before
    fun startSdk() {
        EventBus.getDefault().register(this)
        restore()
    }

    @After
    fun stopSdk() {
        EventBus.getDefault().unregister(this)
    }

    inline fun <reified T> event(): T {
        waitFor { events.any { it is T } }
        return events.first { it is T } as T
    }
}
