/*
 * Formats durations and end times through string resources, so the unit words and their order come
 * from the app's strings. formatRange converts the instant into the given zone id and then formats
 * it with a weekday, a 12-hour time and AM/PM; an unknown zone id makes ZoneId.of throw.
 */
package re

import android.content.Context
import com.passportparking.mobile.epark.R
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

/** "2 h 30 min"; a whole number of hours shows "0 min" only with [showZeroMinutes]. */
fun formatDuration(minutes: Long, context: Context, showZeroMinutes: Boolean): String {
    // Example: 150 gives 2 hours and 30 minutes, joined; 120 gives the hours alone unless
    // showZeroMinutes is set; 45 gives only the minutes.
    val hours = context.getString(R.string.duration_hours, minutes / 60)
    val rest = context.getString(R.string.duration_minutes, minutes % 60)
    return when {
        minutes < 60 -> rest
        minutes % 60 == 0L && !showZeroMinutes -> hours
        else -> "$hours $rest"
    }
}

/** The end, [start] plus [minutes], as a time of day in [timezone]. */
fun formatRange(context: Context, minutes: Long, start: OffsetDateTime, timezone: String): String =
    context.getString(R.string.until_time, start.plusMinutes(minutes).atZoneSameInstant(ZoneId.of(timezone))
        .format(DateTimeFormatter.ofPattern("EEE h:mm a")))
