/*
 * Sets up process-wide state when the app starts: it starts OneSignal push in the main process,
 * records in the "nwa_state" preferences whether an activity is in the foreground, and registers
 * three notification channels. NotificationServiceExtension reads the "is_focused" flag written
 * here to drop pushes while the app is visible. The incoming-call and message channel IDs created
 * here must match the IDs that class passes to NotificationCompat.Builder.
 */
package branded.eu.neowave

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import androidx.core.content.edit
import androidx.core.net.toUri
import com.onesignal.OneSignal

class NWAApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // OneSignal Initialization
        if (Application.getProcessName() == packageName) {
            // Application.onCreate runs once in each process the app starts, so the process-name
            // check limits OneSignal setup to the process named after the package; turning consent
            // off lets the SDK start without waiting for a consent grant.
            OneSignal.consentRequired = false
            OneSignal.initWithContext(this, getString(R.string.onesignal_id))
        }

        // Lifecycle Tracker
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Resumed and paused fire for every activity, so the flag is true only while some
                // activity is in the foreground; switching activities writes false from the old
                // one, then true from the new one. The edit block applies asynchronously by
                // default.
                getSharedPreferences("nwa_state", Context.MODE_PRIVATE).edit {
                    putBoolean("is_focused", true)
                }
            }
            override fun onActivityPaused(activity: Activity) {
                getSharedPreferences("nwa_state", Context.MODE_PRIVATE).edit {
                    putBoolean("is_focused", false)
                }
            }
            // The remaining callbacks are required by the interface but do nothing.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        createNotificationChannels()
    }

    /**
     * Once a channel ID exists, creating it again does not change its sound, vibration or
     * importance, so changing those settings needs a new ID, such as a different suffix.
     */
    private fun createNotificationChannels() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // --- 1. INCOMING CALL CHANNEL (Ringtone) ---
        val incomingChannelId = "nwa_incoming_calls_v8"
        val incomingChannelName = "Incoming Calls"

        val incomingChannel = NotificationChannel(incomingChannelId, incomingChannelName, NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Critical Call Alerts - High Priority"

            // Set Custom Ringtone (nwacalling)
            val sound = "android.resource://" + this@NWAApplication.packageName + "/raw/nwacalling"
            // The ringtone usage and sonification type make the channel sound play as a ringtone
            // instead of a short notification tone.
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            setSound(sound.toUri(), audioAttributes)

            // Vibration Timings
            vibrationPattern = longArrayOf(0, 500, 200, 500, 200, 500)
            // The pattern alternates off and on times in milliseconds: 0 ms delay, then three 500
            // ms buzzes separated by 200 ms pauses, about 1.9 s in all.
            enableVibration(true)

            // Allow Notification to show in "Do Not Disturb" mode
            setBypassDnd(true)

            // Lockscreen: PUBLIC shows full content
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        notificationManager.createNotificationChannel(incomingChannel)

        // --- 2. ONGOING CALL CHANNEL (Silent, Low Priority) ---
        val ongoingChannelId = "nwa_ongoing_calls_v8"
        val ongoingChannelName = "Active Call Status"

        // Low importance posts the channel's notifications without sound or a heads-up popup.
        val ongoingChannel = NotificationChannel(ongoingChannelId, ongoingChannelName, NotificationManager.IMPORTANCE_LOW).apply {
            description = "Maintains call stability in background"

            // Disable all feedback
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
            // Null sound and attributes leave the channel silent.
            setSound(null, null)
        }
        notificationManager.createNotificationChannel(ongoingChannel)

        // --- 3. GENERAL MESSAGES CHANNEL ---
        val messageChannelId = "nwa_messages_v8"
        val messageChannelName = "Messages"

        // Default importance plays the raw "notification" sound but does not pop up as a heads-up
        // notification.
        val messageChannel = NotificationChannel(messageChannelId, messageChannelName, NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Standard push notifications"
            val soundUri = "android.resource://" + this@NWAApplication.packageName + "/raw/notification"
            val audioAttr = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            setSound(soundUri.toUri(), audioAttr)
        }
        notificationManager.createNotificationChannel(messageChannel)
    }
}
