package flipboard

import android.os.Looper
import flipboard.service.FlipboardManager
import flipboard.stub.ApiServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** Starts the server stand-in with its data file and points the app's base URL setting at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ApiServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = ApiServer.start(0, "stubs/server-data.json")
        app.getSharedPreferences("flipboard", 0).edit().putString("server_base_url", "http://127.0.0.1:${server.port}").commit()
        FlipboardManager.instance = null
        FlipboardManager.init(app)
        FlipboardManager.getInstance().firstLaunchConfig.blockingFirst() // the config is set once this has it
        idleUntil { FlipboardManager.getInstance().user.sections.isNotEmpty() }
    }

    @After
    fun stopServer() {
        server.stop()
        FlipboardManager.instance = null
    }

    /** Runs the main looper until the condition holds, letting the server and io threads answer. */
    fun idleUntil(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met")
    }

    /** What the app has posted to the server on a path, e.g. "/usage". */
    fun posted(path: String): String = URL("http://127.0.0.1:${server.port}$path").readText()
}
