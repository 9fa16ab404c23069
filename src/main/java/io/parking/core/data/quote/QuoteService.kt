/*
 * Declares the quote calls and QuoteErrorType, which maps the server's error type strings to
 * string resources.
 */
package io.parking.core.data.quote

import androidx.annotation.StringRes
import com.passportparking.mobile.epark.R
import io.parking.core.data.session.Session
import io.reactivex.Single

/** The parking server's quote calls. */
interface QuoteService {
    fun createQuote(request: QuoteRequest): Single<Quote>
    fun quote(id: Long): Single<Quote>
    /** Pays the quote from the wallet: a new session, or the quoted session made longer. */
    fun payQuote(id: Long): Single<Session>

    /**
     * errorType holds the server's string, which is the value Resource.error puts into message for
     * an ApiError; "zone_closed" pairs with error_zone_closed.
     */
    enum class QuoteErrorType(val errorType: String, @StringRes val errorString: Int) {
        INVALID_SESSION("invalid_session", R.string.error_invalid_session),
        INVALID_VEHICLE("invalid_vehicle", R.string.error_invalid_vehicle),
        BAD_REQUEST("bad_request", R.string.error_bad_request),
        ZONE_CLOSED("zone_closed", R.string.error_zone_closed),
        SESSION_NOT_FOUND("session_not_found", R.string.error_session_not_found),
        ZONE_NOT_VEHICLE_BASED("zone_not_vehicle_based", R.string.error_zone_not_vehicle_based),
        VALIDATION_NOT_ENABLED("validation_not_enabled", R.string.error_validation_not_enabled),
        VALIDATION_CODE_REUSE("validation_code_reuse", R.string.error_validation_code_reuse),
        NOT_FOUND("not_found", R.string.error_not_found),
        INVALID_VALIDATION_CODE("invalid_validation_code", R.string.error_invalid_validation_code),
        USER_VALIDATION_CODE_REUSE("user_validation_code_reuse", R.string.error_user_validation_code_reuse),
        ARGUMENT_MISSING("argument_missing", R.string.error_argument_missing),
        REQUEST_TIMED_OUT("request_timed_out", R.string.error_request_timed_out),
    }
}
