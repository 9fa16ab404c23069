/*
 * Schedules one RTC_WAKEUP alarm per session carrying the reminder serialized to JSON with Gson;
 * ReminderReceiver parses it back and posts the notification. The PendingIntent request code is
 * the session id as an Int, so scheduling again for the same session replaces the alarm through
 * FLAG_UPDATE_CURRENT. cancel rebuilds the same intent to match it. The posted notification uses
 * the same id, which is what dismiss expects.
 */
package common

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import com.passportparking.mobile.epark.R
import io.parking.core.data.session.notifications.SessionNotification

/** Session reminders: an alarm at the reminder's time, whose receiver posts the notification. */
object SessionNotifier {
    private const val CHANNEL = "session_reminders"
    private const val EXTRA = "notification"

    fun schedule(context: Context, notification: SessionNotification) {
        // remindTime is read as wall-clock epoch milliseconds, and the alarm wakes the device.
        alarms(context).set(AlarmManager.RTC_WAKEUP, notification.remindTime, intent(context, notification))
    }

    fun cancel(context: Context, notification: SessionNotification) {
        alarms(context).cancel(intent(context, notification))
    }

    fun post(context: Context, notification: SessionNotification, id: Int) {
        // Channels exist from API 26; creating an existing channel again keeps the settings the
        // user has given it.
        if (Build.VERSION.SDK_INT >= 26) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.reminders), NotificationManager.IMPORTANCE_HIGH))
        }
        NotificationManagerCompat.from(context).notify(id, NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(context.getString(R.string.session_ends_soon))
            .setContentText(context.getString(R.string.session_ends_soon_text, notification.number))
            .build())
    }

    fun dismiss(context: Context, id: Int) = NotificationManagerCompat.from(context).cancel(id)

    private fun alarms(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun intent(context: Context, notification: SessionNotification) = PendingIntent.getBroadcast(
        context, notification.sessionId.toInt(),
        Intent(context, ReminderReceiver::class.java).putExtra(EXTRA, Gson().toJson(notification)),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    class ReminderReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val notification = Gson().fromJson(intent.getStringExtra(EXTRA), SessionNotification::class.java)
            // The notification id equals the request code used for the alarm, so dismiss with that
            // id removes it.
            post(context, notification, notification.sessionId.toInt())
        }
    }
}
