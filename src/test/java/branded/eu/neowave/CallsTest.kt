/*
 * Sends pushes through the notification extension that the manifest names, using reflection
 * proxies in place of OneSignal's event and notification objects. It then checks what the
 * notification manager holds and where each notification's intents lead: which activity, tab and
 * URL. The first two tests cover message grouping and a declined call being remembered. The third
 * drives a HOME session's title changes through NWAGeckoDelegates and checks the tab switch, the
 * CallService start and stop, the media pause and the audio mode.
 */
package branded.eu.neowave

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import com.onesignal.notifications.IDisplayableMutableNotification
import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.MediaSession
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 10 to 12: pushes through the OneSignal extension, call notifications and call state. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * A single application and notification manager serve all the pushes and lookups in a test.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!

    /** Hands a push to the extension that the manifest registers, as the OneSignal SDK does. */
    private fun push(body: String, id: Int, uuid: String, url: String) {
        // The extension's class name is read from the app's meta-data, so the test runs whatever
        // class the manifest registers.
        val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        val extension = Class.forName(meta.getString("com.onesignal.NotificationServiceExtension")!!)
            .getDeclaredConstructor().newInstance() as INotificationServiceExtension
        val values = mapOf("getTitle" to "Grace", "getBody" to body, "getAndroidNotificationId" to id, "getNotificationId" to uuid, "getLaunchURL" to url)
        // Each proxy answers a call by looking up the method's name in its map, and any method
        // outside the map gets null.
        val notification = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IDisplayableMutableNotification::class.java)) { _, m, _ -> values[m.name] }
        val event = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INotificationReceivedEvent::class.java)) { _, m, _ ->
            mapOf("getContext" to app, "getNotification" to notification)[m.name]
        }
        extension.onNotificationReceived(event as INotificationReceivedEvent)
    }

    /**
     * Returns null when no active notification has that id.
     */
    private fun posted(id: Int): Notification? = nm.activeNotifications.firstOrNull { it.id == id }?.notification

    /**
     * setup takes the activity through create, start and resume with the given intent.
     */
    private fun opened(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    @Test
    fun messagePushPostsAGroupedNotificationThatOpensItsUrl() {
        push("New mail from Grace", 7, "m-1", "https://mail.portal.example/m/1")
        push("Incoming audio call from Grace was missed", 8, "m-2", "https://portal.example/")
        // A body that mentions a missed call still lands on the messages channel. Id 1000 is
        // expected to be the group summary and to share the message's group.
        val message = posted(7)!!
        assertEquals("nwa_messages_v8", message.channelId)
        assertEquals("nwa_messages_v8", posted(8)!!.channelId)
        assertTrue(posted(1000)!!.flags and Notification.FLAG_GROUP_SUMMARY != 0)
        assertEquals(message.group, posted(1000)!!.group)

        // savedIntent is the Intent held inside the notification's PendingIntent, so the activity
        // opens just as a tap would open it.
        val activity = opened(shadowOf(message.contentIntent).savedIntent)
        assertEquals(MainActivity.TabType.MAIL, activity.tabs[activity.currentTabIndex].type)
        assertEquals("https://mail.portal.example/m/1", activity.tabs[activity.currentTabIndex].url)

        // With the activity now open, a further mail push is expected not to be posted.
        push("New mail from Grace", 9, "m-3", "https://mail.portal.example/m/2")
        assertEquals(null, posted(9))
    }

    @Test
    fun callPushRingsAndADeclinedCallIsNotShownAgain() {
        push("Incoming video call from Grace", 21, "call-1", "https://portal.example/call/1")
        val call = posted(21)!!
        assertEquals("nwa_incoming_calls_v8", call.channelId)
        assertEquals(Notification.CATEGORY_CALL, call.category)
        assertTrue(call.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Broadcast intents are the decline action and the rest are the answer. single() fails
        // unless each side holds exactly one.
        val (decline, answer) = call.actions.map { it.actionIntent }.partition { shadowOf(it).isBroadcast }

        val answered = shadowOf(answer.single()).savedIntent
        assertEquals("accept", answered.getStringExtra("call_action"))
        val activity = opened(answered)
        assertEquals(0, activity.currentTabIndex)
        assertEquals("https://portal.example/call/1", activity.tabs[0].url)

        decline.single().send()
        // Idling the looper lets the broadcast reach CallDismissReceiver before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, posted(21))
        // The same uuid pushed again is expected to stay hidden.
        push("Incoming video call from Grace", 21, "call-1", "https://portal.example/call/1")
        assertEquals(null, posted(21))
    }

    @Test
    fun homeTitleMarkersDriveTheCallServiceTabAndAudio() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val home = activity.tabs[0].geckoSession!!
        val delegates = home.contentDelegate as NWAGeckoDelegates
        val media = MediaSession()
        // The media session is registered first, so that the later active-call title can pause it.
        delegates.onActivated(home, media)

        push("Incoming audio call from Grace", 31, "call-2", "https://portal.example/call/2")
        // Tab 2 is selected and the activity paused, so the incoming-call title has to bring the
        // app forward and return it to tab 0.
        activity.selectTab(2)
        controller.pause()
        delegates.onTitleChange(home, "Grace NWA-Incoming-Call")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, activity.currentTabIndex)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(null, posted(31))

        delegates.onTitleChange(home, "Grace NWA-Call-Active")
        // Robolectric only records started services, so the test builds a CallService itself to
        // check its foreground notification.
        assertEquals(CallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(media.isPaused)
        val service = Robolectric.buildService(CallService::class.java).create().startCommand(0, 1).get()
        assertEquals("nwa_ongoing_calls_v8", shadowOf(service).lastForegroundNotification.channelId)
        // A recording device while the call is active is expected to switch audio to communication
        // mode.
        delegates.onRecordingStatusChanged(home, arrayOf(GeckoSession.MediaDelegate.RecordingDevice()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, activity.audioManager.mode)

        // Destroying the service clears its running flag first, so the plain title lets
        // syncCallLifecycle reset the mode to normal.
        service.onDestroy()
        delegates.onTitleChange(home, "Grace")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(CallService.isRunning())
        assertEquals(AudioManager.MODE_NORMAL, activity.audioManager.mode)
    }
}
