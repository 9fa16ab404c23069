/*
 * Small UI and storage helpers shared by screens: a currency formatter in the device's first
 * locale, a confirm step before payment that can be skipped, and the default zone id kept in
 * SharedPreferences.
 */
package common

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import androidx.core.os.ConfigurationCompat
import com.passportparking.mobile.epark.R
import java.text.NumberFormat
import java.util.Currency

object CurrencyFormatter {
    fun format(amount: Float, currencyCode: String, context: Context): String =
        NumberFormat.getCurrencyInstance(ConfigurationCompat.getLocales(context.resources.configuration)[0]).apply {
            currency = Currency.getInstance(currencyCode)
        }.format(amount)
}

object PaymentDialogs {
    /** With a prompt, asks first and runs [onConfirm] on confirm; without one, runs it at once. */
    fun confirm(context: Context, prompt: String?, onConfirm: () -> Unit) {
        // With no prompt there is no dialog, and the action runs right away.
        if (prompt == null) return onConfirm()
        AlertDialog.Builder(context)
            .setMessage(prompt)
            .setPositiveButton(R.string.confirm) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}

/** The zone of the last session the user paid for, kept in the app's preferences. */
object SessionStatusKeys {
    private const val DEFAULT_ZONE_ID = "DEFAULT_ZONE_ID"
    /**
     * Set by Injector.Graph; until then reads return null and writes are dropped.
     */
    var preferences: SharedPreferences? = null

    /**
     * -1 is the default, and any negative value means there is none; a stored 12 returns 12.
     */
    fun defaultZoneId(): Long? = preferences?.getLong(DEFAULT_ZONE_ID, -1)?.takeIf { it >= 0 }

    fun setDefaultZoneId(zoneId: Long) {
        preferences?.edit()?.putLong(DEFAULT_ZONE_ID, zoneId)?.apply()
    }
}
