/*
 * The single source of the current time, read by SessionRepository's expiry filter.
 */
package util

import org.threeten.bp.OffsetDateTime

object Clock {
    fun now(): OffsetDateTime = OffsetDateTime.now()
}
