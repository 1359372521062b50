package ie.nordavex.extremepush

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import ie.nordavex.extremepush.network.ConnectionManager
import ie.nordavex.extremepush.stubs.PushServer
import it.privodex.stubs.FakeAndroidKeyStore
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Starts the SDK against the push server stand-in and records what reaches the event bus. */
abstract class MsgSdkTest {
    lateinit var server: PushServer
    val app = RuntimeEnvironment.getApplication()
    val cm: ConnectionManager get() = ConnectionManager.getInstance()
    val events = CopyOnWriteArrayList<Any>()

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(event: Any) {
        events.add(event)
    }

    fun prefs() = app.getSharedPreferences("ie.nordavex.extremepush.prefs", Context.MODE_PRIVATE).edit()

    @Before
    fun startSdk() {
        FakeAndroidKeyStore.install()
        WorkManager.initialize(app, Configuration.Builder().build())
        server = PushServer.start()
        prefs().putString("ServerUrl", server.url()).putString("AppKey", "k").commit()
        EventBus.getDefault().register(this)
        PushConnector.Builder.restore(app)
        waitFor { cm.registered }
    }

    @After
    fun stopSdk() {
        EventBus.getDefault().unregister(this)
        server.shutdown()
        PushConnector.mPushConnector = null
        PushConnector.responseMessagesUnhandled.clear()
        WorkManagerImpl.setDelegate(null)
    }

    fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 200) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        assertTrue("timed out", condition())
    }

    inline fun <reified T> event(): T {
        waitFor { events.any { it is T } }
        return events.first { it is T } as T
    }
}
