/*
 * Lets the user extend an existing parking session by picking more time and paying for it, in one
 * of two picker layouts chosen by an argument flag. onCreate starts loading the session.
 * onViewCreated waits for the first non-null session, then loads a rate and wires the duration,
 * price and session observers. The rate observer hands each loaded rate to showRates, which builds
 * either the v3 PickerFragment or the shortcut picker plus RatePicker. Confirm creates a quote and
 * opens the payment controller, and results come back through the shared
 * ConfirmPaymentSharedViewModel events, filtered by source. Every step reads the session id and
 * picker flag that newInstance stores in the arguments.
 */
package addtime

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.lifecycle.Observer
import base.BaseFragment
import be.PickerFragment
import be.toPickerRate
import be.toPickerShortcut
import com.passportparking.mobile.epark.R
import common.CurrencyFormatter
import ic.Injector
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.rate.Rate
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker
import javax.inject.Inject
import mf.Increment
import mf.LogLevel
import mf.PickerRate
import mf.RatePicker
import mf.RateState
import org.threeten.bp.Duration
import payment.ConfirmPaymentSharedViewModel
import payment.ConfirmPaymentSharedViewModel.ConfirmPaymentEvent
import payment.ConfirmPaymentSharedViewModel.ConfirmPaymentSource
import re.formatDuration
import re.formatRange
import settings.SettingsRepository
import tc.addTo
import tc.throttleClicks
import xe.Message
import xe.MessageBuilder
import ze.Picker

/**
 * Create it through newInstance; the session id and picker-mode flag it puts in the arguments are
 * read again in onCreate, onCreateView, onViewCreated, the observers and showRates.
 */
class AddTimeFragment : BaseFragment() {
    override fun getScreenName(): String = "add_time"

    @Inject
    lateinit var appSettings: SettingsRepository

    /**
     * Injected in onAttach. It holds the session, rate, duration, price and quote request that the
     * observers below read and write.
     */
    @Inject
    lateinit var viewModel: AddTimeViewModel

    /**
     * Shared with the payment flow. This fragment sets its source before launching payment, and
     * eventObserver ignores events tagged with any other source.
     */
    @Inject
    lateinit var confirmPaymentSharedViewModel: ConfirmPaymentSharedViewModel

    /**
     * Fades the overlay over 250 ms with ease-in/ease-out. Alpha 1 covers the content while
     * loading and 0 reveals it. Does nothing when the view or overlay does not exist.
     */
    private fun setLoadingOverlayAlpha(alpha: Float) {
        view?.findViewById<View>(R.id.loadingOverlay)?.apply {
            animate()
                .alpha(alpha)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setDuration(250)
                .start()
        }
    }

    /**
     * Handles rates from both loadRate and loadIncrementRate, including the reload after a quote
     * expires. The resource is stored in the view model before showRates runs, so observers that
     * read viewModel.rate see the new rate. A SUCCESS with null data is ignored.
     */
    private val rateObserver = Observer<Resource<Rate>> { resource ->
        when (resource.status) {
            Status.SUCCESS -> resource.data?.let {
                viewModel.setRate(resource)
                showRates(it)
            }

            Status.ERROR -> {
                // Every error shows the failure message and closes the sheet.
                showExtensionFailure()
                dismissFragment()
            }

            else -> {
            }
        }
    }

    /**
     * Null events return early. Events from another source also return before clearEvent, so an
     * event meant for a different screen is left untouched for that screen.
     */
    private val eventObserver = Observer<ConfirmPaymentEvent?> { event ->
        event ?: return@Observer
        if (confirmPaymentSharedViewModel.source != ConfirmPaymentSource.ADD_TIME_SCREEN) return@Observer
        when (event) {
            ConfirmPaymentEvent.SUCCESS -> {
                dismissFragment()
            }

            // Puts back the quote request used for the expired quote, covers the content and hides
            // the controls. It then reloads the rate through loadRate; once the rate arrives,
            // rateObserver and showRates uncover the screen.
            ConfirmPaymentEvent.QUOTE_EXPIRED -> {
                viewModel.restoreQuoteRequest(confirmPaymentSharedViewModel.lastQuoteRequest)
                setLoadingState(true, View.INVISIBLE, View.GONE)
                arguments?.getLong(KEY_SESSION_ID)?.let { sessionId ->
                    viewModel.loadRate(sessionId).reObserve(this@AddTimeFragment, rateObserver)
                }
            }

            ConfirmPaymentEvent.SUCCESS_SHOW_APP_REVIEW, ConfirmPaymentEvent.SUCCESS_SHOW_SMS -> {
                // don't care about these in ADD_TIME flow.
            }
        }
        // Reached only for events that came from this screen, after they have been handled.
        confirmPaymentSharedViewModel.clearEvent()
    }

    /**
     * Sets the confirm button to the extend_for string with the price formatted in the rate's
     * currency. When there is no rate or no currency, the text becomes null and the label is
     * cleared.
     */
    private val priceObserver: Observer<Float> = Observer { price ->
        view?.findViewById<Button>(R.id.buttonConfirm)?.let { parkButton ->
            val rate = viewModel.rate.value
            val currencyString = price
                ?.takeIf { rate != null && rate.data?.currency != null }
                ?.let {
                    resources.getString(
                        R.string.extend_for,
                        CurrencyFormatter.format(it, rate!!.data!!.currency!!, activity as Context),
                    )
                }
            parkButton.text = currencyString
        }
    }

    /**
     * Compares duration with Duration.ofDays(1).toMinutes(), which is 1440, so the value is
     * treated as minutes. For example, 90 gives the formatDuration text, while 1440 or more gives
     * the park_until string with an empty argument, trimmed.
     */
    private val durationObserver: Observer<Long> = Observer { duration ->
        duration ?: return@Observer
        val partialDurationFor = view?.findViewById<TextView>(R.id.durationTextFor)
        partialDurationFor?.let {
            val text = if (duration >= Duration.ofDays(1).toMinutes()) {
                activity?.getString(R.string.park_until, "")?.trim()
            } else {
                formatDuration(duration, activity as Context, false)
            }
            partialDurationFor.text = text
        }
        // Shows the end of the range computed from the rate's createdAt and timezone. If no rate
        // has loaded yet, the text is cleared.
        view?.findViewById<TextView>(R.id.durationTextUntil)?.apply {
            val rateValue = viewModel.rate.value
            text = rateValue?.data?.let {
                formatRange(
                    activity as Context,
                    duration,
                    it.createdAt,
                    it.timezone,
                )
            }
        }

        // The shortcut picker only exists in the non-v3 layout
        if (arguments?.getBoolean(IS_APP_USING_V3_RATEPICKER) != true) {
            view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.setDuration(duration)
        }
    }

    /**
     * The RatePicker exists only when onViewCreated added it, as the first child of
     * ratePickerContainer, so in the v3 layout the listener step does nothing. The cancel and
     * confirm handlers are added to the base class disposables.
     */
    private fun setupControls(view: View) {
        view.findViewById<FrameLayout>(R.id.ratePickerContainer)
            ?.children
            ?.firstOrNull()?.let {
                (it as? RatePicker)?.setListener(object : RatePicker.Listener {
                    override fun onDecrementsExhausted() {}

                    // Reaching the maximum shows a warning. Hitting the minimum or a shortcut only
                    // prints to the console.
                    override fun onHitMax(increment: Increment) {
                        // Max duration hit!
                        showMessages(
                            Message.warning(resources.getString(R.string.max_duration_reached)),
                        )
                    }

                    override fun onHitShortcut(shortcut: PickerRate.Shortcut) {
                        // You pushed a shortcut!
                        println("We hit a shortcut: $shortcut")
                    }

                    override fun onHitMin(increment: Increment) {
                        // You decremented until you hit the bottom.
                        println("We hit our min: $increment")
                    }

                    // Writes the picked duration and fee into the view model. showIncrementPicker
                    // uses the same two setters for the v3 picker, so both modes feed the same
                    // state.
                    override fun onIncrementChanged(increment: Increment) {
                        // RatePicker has changed it's increment selection!
                        viewModel.setSelectedDuration(increment.duration)
                        viewModel.setSelectedFee(increment.fee)
                        analytics.track("extend_session_picker_change")
                    }
                })
            }

        disposables.addTo(
            view.findViewById<Button>(R.id.buttonCancel).throttleClicks().subscribe {
                dismissFragment()
            },
        )
        // Each confirm tap calls createQuote and observes the result for the lifetime of the view.
        // LOADING swaps the button for the progress bar, and SUCCESS and ERROR swap them back.
        disposables.addTo(
            view.findViewById<Button>(R.id.buttonConfirm).throttleClicks()
                .subscribe {
                    analytics.track("extend_session_pay")
                    viewModel.createQuote().observe(
                        viewLifecycleOwner,
                        { resource ->
                            when (resource?.status) {
                                Status.SUCCESS -> {
                                    resource.data?.let { quote ->
                                        analytics.track("extend_session_confirm")

                                        // The source is set before the events are observed, so the
                                        // payment flow's results pass the source check in
                                        // eventObserver.
                                        confirmPaymentSharedViewModel.source = ConfirmPaymentSource.ADD_TIME_SCREEN
                                        confirmPaymentSharedViewModel.events.reObserve(
                                            this@AddTimeFragment,
                                            eventObserver,
                                        )

                                        // Keys read by the add-time controller. A missing session
                                        // id is sent as 0 and missing zone fields as empty
                                        // strings. SPACE_OR_LPN prefers the space number, then the
                                        // vehicle plate, then an empty string.
                                        val bundle = Bundle().apply {
                                            putLong("QUOTE_ID", quote.id)
                                            putLong("SESSION_ID", viewModel.sessionId.value ?: 0L)
                                            putString(
                                                "ZONE_NUMBER",
                                                viewModel.session.value?.zone?.number ?: "",
                                            )
                                            putString(
                                                "ZONE_NAME",
                                                viewModel.session.value?.zone?.name ?: "",
                                            )
                                            putString(
                                                "SPACE_OR_LPN",
                                                viewModel.session.value?.space?.number
                                                    ?: viewModel.session.value?.vehicle?.licensePlateNumber
                                                    ?: "",
                                            )
                                            putBoolean("IS_WALLET_ONLY", quote.isWalletOnly())
                                        }
                                        startActivity(
                                            Intent(
                                                activity,
                                                ControllerActivity::class.java,
                                            )
                                                .putExtra(
                                                    "CONTROLLER_KEY",
                                                    ControllerActivity.Companion.Controller.ADD_TIME_CONTROLLER,
                                                )
                                                .putExtra("ADD_TIME_BUNDLE_KEY", bundle),
                                        )
                                    }
                                    // Runs even when the quote data is null, so the button always
                                    // comes back after SUCCESS.
                                    view.findViewById<ProgressBar>(R.id.progressBar).visibility =
                                        View.INVISIBLE
                                    view.findViewById<Button>(R.id.buttonConfirm).visibility =
                                        View.VISIBLE
                                }

                                Status.ERROR -> {
                                    view.findViewById<ProgressBar>(R.id.progressBar).visibility =
                                        View.INVISIBLE
                                    view.findViewById<Button>(R.id.buttonConfirm).visibility =
                                        View.VISIBLE
                                    analytics.track("extend_session_pay_error")
                                    // A null message shows nothing; only the button is restored
                                    // and the error tracked.
                                    resource.message?.let(::showQuoteError)
                                }

                                Status.LOADING -> {
                                    view.findViewById<Button>(R.id.buttonConfirm).visibility =
                                        View.INVISIBLE
                                    view.findViewById<ProgressBar>(R.id.progressBar).visibility =
                                        View.VISIBLE
                                }

                                else -> {
                                }
                            }
                        },
                    )
                },
        )
    }

    /**
     * Matches the raw error type against thirteen known QuoteErrorType keys and shows each one's
     * own string. A message that matches none of them is dropped silently.
     */
    private fun showQuoteError(errorMessage: String) {
        when (errorMessage) {
            QuoteService.QuoteErrorType.INVALID_SESSION.errorType -> {
                showError(QuoteService.QuoteErrorType.INVALID_SESSION.errorString)
            }

            QuoteService.QuoteErrorType.INVALID_VEHICLE.errorType -> {
                showError(QuoteService.QuoteErrorType.INVALID_VEHICLE.errorString)
            }

            QuoteService.QuoteErrorType.BAD_REQUEST.errorType -> {
                showError(QuoteService.QuoteErrorType.BAD_REQUEST.errorString)
            }

            QuoteService.QuoteErrorType.ZONE_CLOSED.errorType -> {
                showError(QuoteService.QuoteErrorType.ZONE_CLOSED.errorString)
            }

            QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorType -> {
                showError(QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorString)
            }

            QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType -> {
                showError(QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString)
            }

            QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorType -> {
                showError(QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorString)
            }

            QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorType -> {
                showError(QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorString)
            }

            QuoteService.QuoteErrorType.NOT_FOUND.errorType -> {
                showError(QuoteService.QuoteErrorType.NOT_FOUND.errorString)
            }

            QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorType -> {
                showError(QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorString)
            }

            QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType -> {
                showError(QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString)
            }

            QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorType -> {
                showError(QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorString)
            }

            QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType -> {
                showError(QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorString)
            }
        }
    }

    /**
     * Shows the error only while the fragment is attached to an activity. It is shared by the
     * paths for disabled extensions, closed rates and rate load errors.
     */
    private fun showExtensionFailure() {
        val message = Message.error(resources.getString(R.string.extension_failure_message))
        activity?.let { fragmentActivity ->
            MessageBuilder(
                fragmentActivity,
            )
                .setMessage(message)
                .show()
        }
    }

    companion object {
        private const val KEY_SESSION_ID = "KEY_SESSION_ID"
        private const val IS_APP_USING_V3_RATEPICKER = "IS_APP_USING_V3_RATEPICKER"

        /**
         * isUsingNewIncrementPicker selects both the v3 layout in onCreateView and the
         * PickerFragment path in showRates.
         */
        fun newInstance(
            sessionId: Long,
            isUsingNewIncrementPicker: Boolean,
        ): AddTimeFragment {
            return AddTimeFragment().apply {
                arguments = Bundle().apply {
                    putLong(KEY_SESSION_ID, sessionId)
                    putBoolean(IS_APP_USING_V3_RATEPICKER, isUsingNewIncrementPicker)
                }
            }
        }
    }

    /**
     * Injection runs before super.onAttach, so the injected fields are set from attach onward,
     * including in onCreate.
     */
    override fun onAttach(context: Context) {
        Injector.inject(this)
        super.onAttach(context)
    }

    /**
     * Bundle.getLong returns 0 when the key is missing, so loadSession then receives 0. With no
     * arguments at all, no session loads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getLong(KEY_SESSION_ID)?.let {
            viewModel.loadSession(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // A missing flag reads as false, which selects the older layout.
        val layout = if (arguments?.getBoolean(IS_APP_USING_V3_RATEPICKER) == true) {
            R.layout.view_add_time_v3
        } else {
            R.layout.view_add_time
        }
        return inflater.inflate(layout, container, false)
    }

    // Reactive observing of session should occur in the view created function
    // Once the session arrives, onSessionChanged sets up the other observers and onSessionLoaded sets up the controls
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        disableTapToDismiss(view)

        // Both views are looked up with safe calls because either may be missing from the inflated
        // layout.
        val durationsFeesText = view.findViewById<TextView>(R.id.durationFeesText)
        durationsFeesText?.visibility = View.GONE

        val parkButton = view.findViewById<LoadingButton>(R.id.parkButton)
        parkButton?.visibility = View.GONE

        // Compares with false, so the RatePicker is added only when the flag is present and off.
        // setupControls and showRates later find it as the container's first child.
        if (arguments?.getBoolean(IS_APP_USING_V3_RATEPICKER) == false) {
            val ratePickerContainer = view.findViewById<FrameLayout>(R.id.ratePickerContainer)
            ratePickerContainer.addView(
                RatePicker(view.context).apply {
                    setLogLevel(LogLevel.VERBOSE)
                },
            )
        }
        viewModel.session.observe(viewLifecycleOwner) {
            onSessionChanged(view, it)
        }
    }

    /**
     * Gates setup on the first non-null session. A disabled zone ends the flow; otherwise the rate
     * loads in the mode chosen by the flag.
     */
    private fun onSessionChanged(
        view: View,
        session: Session?,
    ) {
        if (session == null) return

        // Drops the onViewCreated observer first, so this method runs once. After that, session
        // emissions go only to the onSessionLoaded observer added below.
        viewModel.session.removeObservers(viewLifecycleOwner)
        if (!session.zone.settings.extensionsEnabled) {
            showExtensionFailure()
            dismissFragment()
        } else {
            arguments?.getLong(KEY_SESSION_ID)?.let { sessionId ->
                if (requireArguments().getBoolean(IS_APP_USING_V3_RATEPICKER)) {
                    viewModel.loadIncrementRate(sessionId).reObserve(this, rateObserver)
                } else {
                    viewModel.loadRate(sessionId).reObserve(this, rateObserver)
                }
                // Duration and price are observed only after a session is known, because their
                // text reads rate data that loads at this point.
                viewModel.duration.reObserve(this, durationObserver)
                viewModel.price.reObserve(this, priceObserver)
                viewModel.session.reObserve(this) {
                    onSessionLoaded(view, it)
                }
            }
        }
    }

    /**
     * Called by the session observer set in onSessionChanged. The session argument is not used
     * here.
     */
    private fun onSessionLoaded(
        view: View,
        session: Session?,
    ) {
        setupControls(view)
    }

    /**
     * Looks the fragment up by the "ADD_TIME_FRAGMENT" tag in the activity's fragment manager.
     * When the fragment is detached or no fragment has that tag, nothing is removed.
     */
    private fun dismissFragment() {
        val fragmentManager = activity?.supportFragmentManager
        val fragment = fragmentManager?.findFragmentByTag("ADD_TIME_FRAGMENT")

        if (fragmentManager != null && fragment != null) {
            with(fragmentManager.beginTransaction()) {
                remove(fragment)
                commit()
            }
        }
    }

    /**
     * Clears the click listener on outsideTouch.
     */
    private fun disableTapToDismiss(view: View) {
        val outsideTouch = view.findViewById<FrameLayout>(R.id.outsideTouch)
        outsideTouch.setOnClickListener(null)
    }

    /**
     * Only isOpen == false counts as closed, so a null isOpen goes on to show the pickers. The v3
     * mode returns right after handing off to showIncrementPicker.
     */
    private fun showRates(data: Rate) {
        if (data.isOpen == false) {
            showExtensionFailure()
            dismissFragment()
            return
        }
        if (arguments?.getBoolean(IS_APP_USING_V3_RATEPICKER) == true) {
            showIncrementPicker(data)
            return
        }
        val shortcutPicker = view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)
        shortcutPicker?.let {
            shortcutPicker.setShortcuts(
                data.shortcuts,
                viewModel.session.value?.zone?.settings?.isCommercial ?: false,
            )
        }

        // Each shortcut tap is tracked and selected in the view model. When the rate also allows
        // free picking, the tap is mirrored into the RatePicker so both pickers agree.
        shortcutPicker?.setListener(object : Picker.Listener<Rate.Shortcut> {
            override fun onIncrementChanged(item: Rate.Shortcut) {
                analytics.track(
                    "extend_session_shortcut_pill",
                    bundleOf(
                        "shortcut_description" to item.description,
                        "shortcut_label" to item.label,
                        "shortcut_name" to item.name,
                        "shortcut_duration" to item.duration,
                    ),
                )
                viewModel.selectShortcut(item)
                if (data.isShortcutsOnly == false) {
                    view?.findViewById<FrameLayout>(R.id.ratePickerContainer)?.children
                        ?.firstOrNull()?.let {
                            (it as? RatePicker)?.selectShortcut(
                                item.toPickerShortcut(),
                            )
                        }
                }
            }

            override fun onSelectionCleared() {}
        })

        // In shortcuts-only mode the free picker is hidden and the first shortcut is preselected
        // in both the UI and the view model. This needs shortcuts to be non-null with at least one
        // entry.
        if (data.isShortcutsOnly) {
            view?.findViewById<FrameLayout>(R.id.ratePickerContainer)?.visibility = View.GONE
            shortcutPicker?.select(0)
            viewModel.selectShortcut(data.shortcuts!![0])
            setLoadingState(false, View.VISIBLE, View.GONE)
        } else {
            // Any exception while converting the rate or applying it to the RatePicker shows
            // error_rates and closes the screen. updateQuoteRequest runs only after the picker
            // state is set.
            try {
                view?.findViewById<FrameLayout>(R.id.ratePickerContainer)?.children
                    ?.firstOrNull()?.let {
                        (it as? RatePicker)?.setRateState(RateState(data.toPickerRate(), null))
                    }
                view?.findViewById<FrameLayout>(R.id.ratePickerContainer)
                    ?.visibility = View.VISIBLE
                view?.findViewById<FrameLayout>(R.id.ratePickerContainer)
                    ?.alpha = 1f
                setLoadingState(false, View.VISIBLE, View.GONE)
                viewModel.updateQuoteRequest()
            } catch (e: Exception) {
                showError(R.string.error_rates)
                dismissFragment()
            }
        }
    }

    /**
     * Passes each increment value as a LongArray. Shortcuts are passed only when the list is an
     * ArrayList, otherwise null. Requires rate.increments to be non-null.
     */
    private fun showIncrementPicker(rate: Rate) {
        val incrementPickerFragment = PickerFragment.newInstance(
            increments = rate.increments!!.rates.map(Rate.Increments.Rate::increment).toLongArray(),
            shortcuts = rate.shortcuts as? ArrayList<Rate.Shortcut>,
            isCommercial = viewModel.session.value?.zone?.settings?.isCommercial ?: false,
        )
        // If the container is missing, the method returns before the loading state is cleared.
        val container =
            view?.findViewById<ViewGroup>(R.id.durationSelectionContainer) ?: return
        childFragmentManager.beginTransaction().apply {
            replace(container.id, incrementPickerFragment, "ADD_TIME_FRAGMENT")
            commit()
        }

        setLoadingState(false, View.VISIBLE, View.GONE)
        // Observed with the fragment as owner. Finds the first rate entry whose increment equals
        // the selection and stores its increment and parking fee. A selection with no match
        // changes nothing.
        incrementPickerFragment.selectedIncrement
            .observe(this) { increment ->
                increment ?: return@observe
                rate.increments.rates.firstOrNull { it.increment == increment }
                    ?.let {
                        viewModel.setSelectedDuration(it.increment)
                        viewModel.setSelectedFee(it.fees.parkingFee)
                    }
            }
    }

    /**
     * Fades the overlay in or out, sets the three content containers to visibilityIfLoaded, and
     * sets the refresh container to visibilityIfNotLoaded. For example, (true, INVISIBLE, GONE) on
     * quote expiry hides the content while keeping its space, and (false, VISIBLE, GONE) shows it
     * once rates load.
     */
    private fun setLoadingState(
        isLoading: Boolean,
        visibilityIfLoaded: Int,
        visibilityIfNotLoaded: Int,
    ) {
        if (isLoading) {
            setLoadingOverlayAlpha(1f)
        } else {
            setLoadingOverlayAlpha(0f)
        }
        view?.findViewById<LinearLayout>(R.id.durationFeesContainer)
            ?.visibility = visibilityIfLoaded
        view?.findViewById<LinearLayout>(R.id.parkButtonContainer)
            ?.visibility = visibilityIfLoaded
        view?.findViewById<ConstraintLayout>(R.id.durationEntryDetailContainer)
            ?.visibility = visibilityIfLoaded
        view?.findViewById<ConstraintLayout>(R.id.durationEntryRefreshContainer)
            ?.visibility = visibilityIfNotLoaded
    }
}
