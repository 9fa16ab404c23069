/*
 * Checks the end-of-session reminders the app sets up once sessions load. That covers the
 * AlarmManager alarm for a long session, the WorkManager worker for the session ending first, and
 * the cancelling of saved reminders nobody wants any more. It also checks that sign-out and
 * destroy stop the listeners. Alarms and notifications are read through Robolectric shadows. The
 * worker runs off the main looper, so its state is polled through workerState.
 */
package common

import android.app.AlarmManager
import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.AppTest
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.session.notifications.ActiveSessionCoroutineWorker
import io.parking.core.data.session.notifications.SessionNotification
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.OffsetDateTime
import util.SessionPreferencesStore

class RemindersTest : AppTest() {
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /** The state of the reminder worker, once it reaches one of [states] (bounded wait). */
    private fun workerState(vararg states: WorkInfo.State): WorkInfo.State {
        // Runs up to 100 rounds of idle plus a 100 ms sleep, about ten seconds, before failing.
        // Only the latest WorkInfo of the unique work counts.
        repeat(100) {
            idle()
            val info = WorkManager.getInstance(context).getWorkInfosForUniqueWork(ActiveSessionCoroutineWorker::class.java.name).get()
            info.lastOrNull()?.state?.takeIf { it in states }?.let { return it }
            Thread.sleep(100)
        }
        error("worker never reached ${states.toList()}")
    }

    @Test
    fun longSessionGetsAnAlarmThatPostsTheReminder() {
        startApp()
        val alarm = alarms.single()
        // The alarm is set 60 minutes before session 2 ends. The time is converted from epoch
        // seconds to the milliseconds AlarmManager uses.
        assertEquals(server.sessions[2]!!.endTime.minusMinutes(60).toEpochSecond() * 1000, alarm.triggerAtTime)
        alarm.operation!!.send()
        idle()
        assertEquals("Your parking in zone 202 ends soon.", shadowOf(notifications.getNotification(2)).contentText)
    }

    @Test
    fun savedReminderNoLongerWantedIsCancelled() {
        // A reminder for session 7, which the server does not have, is both saved and scheduled.
        // After the load, only session 2's reminder and a single alarm remain.
        val stale = SessionNotification(7, OffsetDateTime.now().plusDays(2), "UTC", System.currentTimeMillis() + 100_000, 0, "101")
        SessionPreferencesStore(graph.preferences).save(listOf(stale))
        SessionNotifier.schedule(context, stale)
        startApp()
        assertEquals(listOf(2L), SessionPreferencesStore(graph.preferences).load().map { it.sessionId })
        assertEquals(1, alarms.size)
    }

    @Test
    fun sessionEndingFirstGetsTheWorkerThatPostsItsReminder() {
        // Moving session 1's end to ten minutes from now makes it the first session to end, so it
        // gets the worker.
        server.sessions[1] = server.sessions[1]!!.copy(endTime = OffsetDateTime.now().plusMinutes(10))
        startApp()
        assertEquals(WorkInfo.State.SUCCEEDED, workerState(WorkInfo.State.SUCCEEDED))
        assertEquals("Your parking in zone 101 ends soon.",
            shadowOf(notifications.getNotification(ActiveSessionCoroutineWorker.NOTIFICATION_ID)).contentText)
    }

    @Test
    fun unauthorizedStopsTheWorker() {
        startApp()
        workerState(WorkInfo.State.RUNNING)
        // After sign-out, pause and resume reload the sessions. The 401 answer cancels the running
        // worker.
        server.signedIn = false
        pager.pause().resume()
        idle()
        assertEquals(WorkInfo.State.CANCELLED, workerState(WorkInfo.State.CANCELLED))
    }

    @Test
    fun screenThatIsGoneNoLongerListensForUnauthorized() {
        startApp()
        pager.pause().resume()
        idle()
        pager.pause().stop().destroy()
        // Uses reflection to read the private events subject on the api; once the activity is
        // destroyed, it must have no observers left.
        val events = AuthorizationEventProvider::class.java.getDeclaredField("events").apply { isAccessible = true }
        assertFalse((events.get(graph.api) as PublishSubject<*>).hasObservers())
    }
}
