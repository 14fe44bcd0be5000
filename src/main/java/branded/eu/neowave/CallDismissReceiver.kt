package branded.eu.neowave

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.edit

/**
 * The decline action of the incoming-call notification: removes that notification and remembers
 * the push's uuid in nwa_dismissed_calls, so NotificationServiceExtension drops a repeat of it.
 */
class CallDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "ACTION_DECLINE_CALL") return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(intent.getIntExtra("notification_id", 0))
        val uuid = intent.getStringExtra("notification_uuid") ?: return
        context.getSharedPreferences("nwa_dismissed_calls", Context.MODE_PRIVATE).edit { putBoolean(uuid, true) }
    }
}
