/*
 * Stores the whole reminder list under one key and replaces it on each save. With nothing saved,
 * load parses an empty JSON array and returns an empty list.
 */
package util

import android.content.SharedPreferences
import com.google.gson.Gson
import io.parking.core.data.session.notifications.SessionNotification

/** The scheduled session reminders, saved as Gson JSON. */
class SessionPreferencesStore(private val preferences: SharedPreferences) {
    fun load(): List<SessionNotification> =
        Gson().fromJson(preferences.getString(KEY, null) ?: "[]", Array<SessionNotification>::class.java).toList()

    fun save(list: List<SessionNotification>) {
        // apply writes to disk in the background.
        preferences.edit().putString(KEY, Gson().toJson(list)).apply()
    }

    private companion object {
        const val KEY = "SESSION_NOTIFICATIONS"
    }
}
