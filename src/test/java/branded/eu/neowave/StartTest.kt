/*
 * Starts the app the way the launcher does and checks the first screen. The launch intent resolves
 * to MainActivity and the application class is NWAApplication. The four tab types appear in enum
 * order, with HOME selected at the portal root. The app is marked as focused, and exactly three
 * notification channels exist. It also prints a one-line summary of that screen.
 */
package branded.eu.neowave

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensTheFourTabsWithHomeOnThePortal() {
        val app = RuntimeEnvironment.getApplication()
        // The lookup gives null when the app declares no launcher activity, and the !! then fails
        // the test.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // What the first screen holds; the README's start command shows this line.
        println("NWA main screen: tabs ${activity.tabs.map { "${it.type} ${it.title}" }}, " +
            "showing ${activity.tabs[activity.currentTabIndex].type} at ${activity.tabs[activity.currentTabIndex].url}")

        assertTrue(app is NWAApplication)
        // The tab order must match the order of TabType's declared values.
        assertEquals(MainActivity.TabType.values().toList(), activity.tabs.map { it.type })
        assertEquals(0, activity.currentTabIndex)
        assertEquals("https://portal.example/", activity.tabs[0].url)
        // The flag is expected to be true once setup has resumed the activity.
        assertTrue(app.getSharedPreferences("nwa_state", Context.MODE_PRIVATE).getBoolean("is_focused", false))
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }.toSet()
        // Set equality fails if any channel is missing or extra.
        assertEquals(setOf("nwa_incoming_calls_v8", "nwa_ongoing_calls_v8", "nwa_messages_v8"), channels)
    }
}
