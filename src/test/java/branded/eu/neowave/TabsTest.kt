/*
 * Each test gets a fresh MainActivity taken through setup and drives its HOME session or the
 * shared delegates object directly. It then checks the selected tab, the tab URLs, started
 * activities, the back dispatcher, the tabs restored after a restart, view visibility, and the
 * reloads after a crash or kill. waitUntil is used where the outcome needs the main looper pumped
 * while other work finishes.
 */
package branded.eu.neowave

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.onesignal.OneSignal
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Jobs 2, 3 and 13: link routing, tabs, back, saved tabs, full screen, loading and crashes. */
@RunWith(RobolectricTestRunner::class)
class TabsTest {
    /**
     * JUnit builds a new instance for each test, so each test starts from its own activity and
     * default tabs.
     */
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val home = activity.tabs[0].geckoSession!!
    /**
     * The same delegates object fills every delegate role, so this cast reaches all of its
     * callbacks.
     */
    private val delegates = home.navigationDelegate as NWAGeckoDelegates

    private fun tab(type: MainActivity.TabType) = activity.tabs.first { it.type == type }

    @Test
    fun linksGoToTheTabOfTheirSectionAndOutsideHostsToAnotherApp() {
        home.loadUri("https://mail.portal.example/inbox")
        // A mail URL loaded in HOME is expected to select MAIL at index 1 and leave HOME on its
        // own URL.
        waitUntil { activity.currentTabIndex == 1 }
        assertEquals("https://mail.portal.example/inbox", tab(MainActivity.TabType.MAIL).url)
        assertEquals("https://portal.example/", tab(MainActivity.TabType.HOME).url)

        // A new-window request for a wp-admin URL is expected to open in DASH at index 2.
        delegates.onNewSession(home, "https://portal.example/wp-admin/post.php")
        waitUntil { activity.currentTabIndex == 2 }
        assertEquals("https://portal.example/wp-admin/post.php", tab(MainActivity.TabType.DASH).url)

        home.loadUri("https://${MainActivity.NEW_TAB_DOMAIN}/item")
        waitUntil { activity.currentTabIndex == 3 }

        // A host outside the portal is expected to start a view intent and leave HOME where it
        // was.
        home.loadUri("https://elsewhere.test/page")
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://elsewhere.test/page", outside.dataString)
        assertEquals("https://portal.example/", tab(MainActivity.TabType.HOME).url)
        assertTrue(activity.isTrustedHost("www.portal.example"))
        assertFalse(activity.isTrustedHost("evilportal.example"))
    }

    @Test
    fun onesignalLinksLogInAndOut() {
        // These loads are checked without waiting, so the external id must be set by the time
        // loadUri returns.
        home.loadUri("onesignal://setUserId/user-42")
        assertEquals("user-42", OneSignal.User.externalId)
        home.loadUri("onesignal://logout")
        assertEquals("", OneSignal.User.externalId)
        assertEquals("https://portal.example/", tab(MainActivity.TabType.HOME).url)
    }

    @Test
    fun backGoesBackInTheTabThenToTheSystem() {
        home.loadUri("https://portal.example/news")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.onBackPressedDispatcher.hasEnabledCallbacks())
        // The first back goes back in HOME. After idling there is no history left, the callback is
        // disabled, and the dispatcher's fallback finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("https://portal.example/", tab(MainActivity.TabType.HOME).url)
        shadowOf(Looper.getMainLooper()).idle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tabsAreSavedAndComeBackOnTheNextStart() {
        tab(MainActivity.TabType.MAIL).geckoSession!!.loadUri("https://mail.portal.example/folder/sent")
        // Two seconds covers the one-second save delay, so the debounced save runs before the
        // activity is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        controller.pause().stop().destroy()

        // A new activity reads the saved list, and each restored tab must get its own session.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(MainActivity.TabType.values().toList(), again.tabs.map { it.type })
        assertEquals("https://mail.portal.example/folder/sent", again.tabs[1].url)
        assertTrue(again.tabs.all { it.geckoSession != null })
    }

    @Test
    fun fullScreenLoadingAndCrashReload() {
        val content = home.contentDelegate!!
        // The root's only child is the vertical layout, and onCreate added the progress bar at
        // index 0 and the tab bar at index 2.
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val (indicator, tabBar) = screen.getChildAt(0) to screen.getChildAt(2)
        content.onFullScreen(home, true)
        assertEquals(View.GONE, tabBar.visibility)
        content.onFullScreen(home, false)
        assertEquals(View.VISIBLE, tabBar.visibility)

        home.progressDelegate!!.onPageStart(home, "https://portal.example/")
        assertEquals(View.VISIBLE, indicator.visibility)
        home.progressDelegate!!.onPageStop(home, true)
        assertEquals(View.GONE, indicator.visibility)

        val started = mutableListOf<String>()
        // This replaces the progress delegate so that any page the crash and kill handlers load is
        // recorded.
        home.progressDelegate = object : GeckoSession.ProgressDelegate {
            override fun onPageStart(session: GeckoSession, url: String) { started += url }
            override fun onPageStop(session: GeckoSession, success: Boolean) {}
        }
        // The engine closes a crashed or killed session before it reports it.
        home.close()
        content.onCrash(home)
        home.close()
        content.onKill(home)
        shadowOf(Looper.getMainLooper()).idle()
        // Crash and kill are each expected to reload the portal root once.
        assertEquals(listOf("https://portal.example/", "https://portal.example/"), started)
    }
}
