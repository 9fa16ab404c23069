/*
 * Defines the reminder record and the WorkManager worker that posts it. The record reaches the
 * worker as Gson JSON under the "configuration" input key; the worker sleeps until remindTime and
 * then posts through SessionNotifier with the fixed NOTIFICATION_ID. stopService cancels unique
 * work named after the worker class and dismisses that same id, so cancelling reaches only work
 * enqueued under the worker's class name.
 */
package io.parking.core.data.session.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson
import common.SessionNotifier
import kotlinx.coroutines.delay
import org.threeten.bp.OffsetDateTime

/** A "session ends soon" reminder, due at [remindTime] (epoch milliseconds). */
data class SessionNotification(
    val sessionId: Long,
    val endTime: OffsetDateTime,
    val timezone: String,
    val remindTime: Long,
    val notifyLeadMinutes: Long = 0,
    val number: String,
)

/** Posts the reminder of the session in its "configuration" input at the reminder's time. */
class ActiveSessionCoroutineWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val notification = Gson().fromJson(inputData.getString("configuration"), SessionNotification::class.java)
        // A zero or negative delay returns at once, so a reminder whose time has already passed
        // posts immediately.
        delay(notification.remindTime - System.currentTimeMillis())
        SessionNotifier.post(applicationContext, notification, NOTIFICATION_ID)
        return Result.success()
    }

    companion object {
        const val NOTIFICATION_ID = -1

        fun stopService(context: Context?) {
            // A null context makes the call do nothing.
            context ?: return
            WorkManager.getInstance(context).cancelUniqueWork(ActiveSessionCoroutineWorker::class.java.name)
            SessionNotifier.dismiss(context, NOTIFICATION_ID)
        }
    }
}
