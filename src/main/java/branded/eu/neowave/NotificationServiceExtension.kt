/*
 * Intercepts each OneSignal push and builds the Android notification itself. Pushes that arrive
 * while the "is_focused" flag in "nwa_state" is true are dropped. Otherwise the body text decides
 * between a call notification on the incoming-call channel and a grouped message on the messages
 * channel, and calls whose OneSignal ID is stored in "nwa_dismissed_calls" are skipped. Tapping
 * either kind opens MainActivity with the push's launch URL, while declining or swiping a call
 * away sends both IDs to CallDismissReceiver.
 */
package branded.eu.neowave

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension

class NotificationServiceExtension : INotificationServiceExtension {
    /**
     * Shared group key, so all message notifications collapse under the single summary posted in
     * showMessageNotification.
     */
    private val groupKey = "branded.eu.neowave.GROUP"

    override fun onNotificationReceived(event: INotificationReceivedEvent) {
        // preventDefault stops OneSignal from displaying its own notification, so each early
        // return below leaves the push with nothing on screen.
        event.preventDefault()
        val context = event.context
        val prefs = context.getSharedPreferences("nwa_state", Context.MODE_PRIVATE)
        // The flag defaults to false when it was never written, so pushes are shown if no activity
        // has resumed yet.
        val isFocused = prefs.getBoolean("is_focused", false)

        if (isFocused) return

        val notification = event.notification

        // Sanitize: If body is null, use an empty string to allow built-in string comparisons
        val safeBody = notification.body ?: ""

        // The test ignores case: the body must name an incoming audio or video call and mention
        // none of missed, ended or canceled. For example, "Incoming video call from a contact -
        // ended" passes the first test but fails the "ended" test, so it is shown as a plain
        // message.
        val isIncomingCall = (safeBody.contains("Incoming audio call from", ignoreCase = true) ||
                safeBody.contains("Incoming video call from", ignoreCase = true)) &&
                !safeBody.contains("missed", ignoreCase = true) &&
                !safeBody.contains("ended", ignoreCase = true) &&
                !safeBody.contains("canceled", ignoreCase = true)

        if (!isIncomingCall) {
            showMessageNotification(context, notification)
            return
        }

        // Skip calls that were already marked as dismissed.
        val uuid = notification.notificationId
        // A null OneSignal ID skips the dismissed check, so that call is always shown.
        if (uuid != null && isNotificationDismissed(context, uuid)) {
            return
        }

        showCallUI(context, notification)
    }

    /**
     * Only the presence of the key matters; the stored value is never read.
     */
    private fun isNotificationDismissed(context: Context, uuid: String): Boolean {
        val dismissedPrefs = context.getSharedPreferences("nwa_dismissed_calls", Context.MODE_PRIVATE)
        return dismissedPrefs.contains(uuid)
    }

    @SuppressLint("FullScreenIntentPolicy")
    private fun showCallUI(context: Context, notification: INotification) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val id = notification.androidNotificationId
        val uuid = notification.notificationId
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent that has the same
        // request code and intent, and FLAG_IMMUTABLE keeps receivers from altering it.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // --- Separate Request Codes for every Action ---

        // 1. Answer (Base ID + 1000)
        val answerIntent = Intent(context, MainActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("is_incoming_call", true)
            putExtra("call_action", "accept")
            putExtra("launch_url", notification.launchURL)
        }
        // The answer and full-screen intents target the same activity and differ only in extras,
        // which PendingIntent matching ignores, so the offsets keep them apart; with
        // androidNotificationId 7 the codes are 1007, 2007 and 3007.
        val answerPendingIntent = PendingIntent.getActivity(context, id + 1000, answerIntent, flags)

        // 2. Decline (Base ID + 2000) - Dedicated Broadcast Request Code
        val declineIntent = Intent(context, CallDismissReceiver::class.java).apply {
            action = "ACTION_DECLINE_CALL"
            putExtra("notification_id", id)
            putExtra("notification_uuid", uuid)
        }
        // This intent serves both as the decline button and as the delete intent, so swiping the
        // call away is handled the same as declining.
        val declinePendingIntent = PendingIntent.getBroadcast(context, id + 2000, declineIntent, flags)

        // 3. Open Activity (Base ID + 3000) - For Full-Screen UI
        val fullScreenId = id + 3000
        val openActivityIntent = Intent(context, MainActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("is_incoming_call", true)
            putExtra("call_action", "view")
            putExtra("launch_url", notification.launchURL)
        }
        val openActivityPendingIntent = PendingIntent.getActivity(context, fullScreenId, openActivityIntent, flags)

        // The same title names both the notification and the caller shown by the call style.
        val callerTitle = notification.title ?: "NWA Incoming Call"

        val caller = Person.Builder()
            .setName(callerTitle)
            .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
            .setImportant(true)
            .build()

        // forIncomingCall takes the decline action before the answer action, and the full-screen
        // intent opens the "view" action rather than "accept".
        val callNotification = NotificationCompat.Builder(context, "nwa_incoming_calls_v8")
            .setSmallIcon(R.drawable.ic_nwa_monochrome)
            .setContentTitle(callerTitle)
            .setContentText(notification.body ?: "Incoming video/audio call")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(false)
            .setOngoing(true)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePendingIntent, answerPendingIntent))
            .setFullScreenIntent(openActivityPendingIntent, true)
            .setContentIntent(openActivityPendingIntent)
            .setDeleteIntent(declinePendingIntent)
            .build()

        // The call is posted under the push's Android ID, the same value the decline intent
        // carries as notification_id.
        nm.notify(id, callNotification)
    }

    private fun showMessageNotification(context: Context, notification: INotification) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val id = notification.androidNotificationId
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        val openIntent = Intent(context, MainActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("launch_url", notification.launchURL)
        }
        // The request code is the plain Android ID, so each message keeps its own launch URL
        // instead of overwriting another message's.
        val pendingIntent = PendingIntent.getActivity(context, id, openIntent, flags)

        val messageNotification = NotificationCompat.Builder(context, "nwa_messages_v8")
            .setSmallIcon(R.drawable.ic_nwa_monochrome)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setGroup(groupKey)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // The summary has no title or text; it exists only so Android bundles the group's messages
        // under it.
        val summary = NotificationCompat.Builder(context, "nwa_messages_v8")
            .setSmallIcon(R.drawable.ic_nwa_monochrome)
            .setGroup(groupKey)
            .setGroupSummary(true)
            .build()

        nm.notify(id, messageNotification)
        // The fixed ID 1000 means each message re-posts one shared summary instead of adding a new
        // one.
        nm.notify(1000, summary)
    }
}
