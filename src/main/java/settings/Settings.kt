/*
 * Keeps two settings: a SharedPreferences flag that chooses the v3 rate picker and defaults to
 * false, and an in-memory copy of the session options.
 */
package settings

import android.content.SharedPreferences
import io.parking.core.data.session.SessionOptions

class UserPreferences(private val preferences: SharedPreferences) {
    var isAppUsingV3RatePicker: Boolean
        get() = preferences.getBoolean("IS_APP_USING_V3_RATEPICKER", false)
        set(value) = preferences.edit().putBoolean("IS_APP_USING_V3_RATEPICKER", value).apply()
}

/** The session options last loaded from the server. */
class SettingsRepository {
    /**
     * Held only in memory, so it is back to empty options in a new process.
     */
    var sessionOptions = SessionOptions()
}
