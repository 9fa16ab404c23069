/*
 * Shows the user's parking sessions as stacked carousel rows and sends taps on those rows to the
 * add-time, session-detail and park-again flows. The injected view model's viewState drives the
 * screen. Each state change rebuilds the rows, refreshes reminder notifications and the
 * WorkManager job for the session expiring first, opens the create-session or confirm-payment
 * flow, and shows any pending error before acknowledging it. Rows publish Events into one shared
 * subject, and clock ticks are forwarded into another subject that every row receives.
 * Confirm-payment results come back through a shared view model and open the app-review or
 * SMS-preferences screen, or a one-off "session started" message.
 */
package app.activesession

import app.activesession.ActiveSessionViewModel.ActiveSessionState
import addtime.AddTimeFragment
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import appreview.AppReviewDialog
import base.BaseFragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import com.passportparking.mobile.epark.R
import common.CurrencyFormatter
import common.PaymentDialogs
import common.SessionNotifier
import common.SessionStatusKeys
import ic.Injector
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.notifications.ActiveSessionCoroutineWorker
import io.parking.core.data.session.notifications.SessionNotification
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.scenes.pager.CarouselViewInScroll
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.widgets.LoadingButton
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import javax.inject.Inject
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import payment.ConfirmPaymentSharedViewModel
import payment.ConfirmPaymentSharedViewModel.ConfirmPaymentEvent
import payment.ConfirmPaymentSharedViewModel.ConfirmPaymentSource
import settings.SettingsRepository
import settings.UserPreferences
import smspreferences.SmsPreferencesFragment
import util.Clock
import util.SessionPreferencesStore
import view.ViewUtils

class ActiveSessionFragment : BaseFragment() {
    /**
     * One row of the outer list. rebuildCarousels uses type 2 for active sessions, 3 for quick
     * park, 4 for the progress row and 1 for the empty row. The progress and empty rows carry no
     * view model and no sessions. Every row gets the same two subjects, so all clicks and ticks
     * travel through one stream each.
     */
    data class SessionModel(val text: String?, val type: Int?, val viewModel: ActiveSessionViewModel?,
                            val sessions: List<Session>?, val clicksFromCarousels: PublishSubject<Event>,
                            val clockSubject: PublishSubject<OffsetDateTime>)

    /**
     * Row clicks are published into clicksFromCarousels and handled by onSessionEvent. That method
     * casts data to a Long session id for ADD_TIME and SESSION_DETAIL_REQ, to a Session for
     * QUICK_PARK, and ignores it for SESSION_EXPIRED.
     */
    data class Event(val type: EventType, val data: Any?) {
        enum class EventType {
            ADD_TIME,
            SESSION_DETAIL_REQ,
            QUICK_PARK,
            SESSION_EXPIRED,
        }
    }

    private var activeScreenName = "parking_session_active_details"

    @Inject
    lateinit var authorizationEventProvider: AuthorizationEventProvider
    @Inject
    lateinit var settingsRepo: SettingsRepository
    @Inject
    lateinit var viewModel: ActiveSessionViewModel
    @Inject
    lateinit var confirmPaymentSharedViewModel: ConfirmPaymentSharedViewModel
    @Inject
    lateinit var sharedPreferences: SharedPreferences
    @Inject
    lateinit var preferences: UserPreferences
    @Inject
    lateinit var sessionRepository: SessionRepository
    @Inject
    lateinit var settings: SettingsRepository

    lateinit var recyclerView: RecyclerView
    /**
     * Gets Clock.now() on every emission of the view model's clock and is passed to every row, so
     * all cards update from the same tick.
     */
    private val clockSubject: PublishSubject<OffsetDateTime> = PublishSubject.create()
    /**
     * Shared by every row. The single subscription made in onCreate is tied to the fragment
     * through disposables.
     */
    private val clicksFromCarousels = PublishSubject.create<Event>()

    private lateinit var activeSessionObserver: Observer<Session>

    /**
     * Subscription to authorization events. observeSessions replaces it and onDetach disposes it,
     * so at most one stays active.
     */
    private var sessionEventDisposable: Disposable? = null

    private lateinit var adapter: SessionAdapter

    private val clockObserver = Observer<Long> { updateClock(it) }
    /**
     * The !! means a null view state emission throws instead of being ignored.
     */
    private val viewModelStateObserver = Observer<ActiveSessionState> { onViewStateChanged(it!!) }
    private val confirmPaymentStateObserver = Observer<ConfirmPaymentEvent?> { onConfirmPaymentEvent(it) }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach so the lateinit fields are set before any later
        // lifecycle callback reads them.
        Injector.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is started before its LiveData are observed. All observers use the
        // fragment, not the view, as owner, so they stay registered across view recreation.
        viewModel.start()
        viewModel.clock.reObserve(this, clockObserver)
        viewModel.viewState.reObserve(this, viewModelStateObserver)
        confirmPaymentSharedViewModel.events.observe(this, confirmPaymentStateObserver)
        // Every row click ends up in onSessionEvent through this subscription.
        ViewUtils.bindLifecycle(disposables, clicksFromCarousels.subscribe(::onSessionEvent))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_active_sessions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before rebuildCarousels because it creates the lateinit adapter that
        // rebuildCarousels fills.
        recyclerView = setupRecyclerView(view)
        // The view state may still be null here. In that case rebuildCarousels produces only the
        // empty row.
        rebuildCarousels()
        setupToolbar(view)

        view.findViewById<LoadingButton>(R.id.startParkingButton).button
                ?.setOnClickListener { onPrimaryButtonClick(view, it) }
    }

    override fun onResume() {
        super.onResume()
        // selectedSessionId is re-observed on every resume because onSessionIdSelected removes its
        // observers after the first value.
        viewModel.resume()
        confirmPaymentSharedViewModel.selectedSessionId.reObserve(this) { onSessionIdSelected(it) }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the adapter so the list stops holding it, and ends the authorization subscription
        // made in observeSessions.
        recyclerView.adapter = null
        sessionEventDisposable?.dispose()
    }

    //region Toolbar
    override fun onToolbarCreated(toolbar: MaterialToolbar) {
        super.onToolbarCreated(toolbar)
        with(toolbar) {
            inflateMenu(R.menu.menu_active_session)
            // The account item's title is tinted with the accent colour through a span.
            menu.findItem(R.id.action_account).title = SpannableString(getString(R.string.menu)).apply {
                ViewUtils.setSpanColor(this, activity as Context, R.color.colorAccent)
            }
            setOnMenuItemClickListener(::onMenuItemClick)
            setupNavigationIcon(this)
        }
    }

    /**
     * Returns true after opening the account page. Any other item falls back to the default
     * options handling.
     */
    private fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_account -> {
                (activity as PagerActivity).navigateTo(PagerActivity.Destination.ACCOUNT)
                analytics.track("parking_session_profile")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sets the search icon only when the session state allows search or already has search text;
     * otherwise the toolbar is left untouched. onViewStateChanged calls this again while the icon
     * is still missing, so the icon appears once a qualifying state arrives.
     */
    private fun setupNavigationIcon(toolbar: MaterialToolbar) {
        // show icon if the current state of view state sessionState has search allowed true
        // OR there is search text
        if (viewModel.viewState.value?.sessionState?.isSearchAllowed == true
                || !viewModel.viewState.value?.sessionState?.searchText.isNullOrEmpty()
        ) {
            toolbar.apply {
                navigationIcon = ContextCompat.getDrawable(activity as Context, R.drawable.ic_search)
                navigationIcon?.setTint(ContextCompat.getColor(activity as Context, R.color.colorAccent))
                setNavigationOnClickListener { openFindParking(it) }
            }
        }
    }

    private fun openFindParking(view: View) {
        (activity as PagerActivity).navigateTo(PagerActivity.Destination.FIND_PARKING)
        analytics.track("parking_session_find_parking_icon")
    }
    //endregion

    private fun updateToolbarTitle(state: ActiveSessionState?) {
        // Shows the app name when there is at least one active or quick park session. A null state
        // or two empty lists clears the title.
        if (state?.activeSessions?.isNotEmpty() == true || state?.quickParkSessions?.isNotEmpty() == true) {
            view?.also(::setAppTitle)
        } else {
            view?.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)?.title = ""
        }
    }

    private fun setAppTitle(view: View) {
        view.resources.getString(R.string.app_name).also {
            view.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).title = it
        }
    }

    /**
     * Builds the rows in a fixed order: active, quick park, progress, empty. The rows are not
     * exclusive. For example, with no active or quick park sessions, isLoading false, isUpdating
     * true and quick park disabled, the progress row is added (both lists empty and updating) and
     * so is the empty row (not loading and quick park off), giving two rows.
     */
    @Suppress("ComplexMethod")
    private fun rebuildCarousels() {
        val modelItems = ArrayList<SessionModel>()

        val state = viewModel.viewState.value
        val completeList = state?.activeSessions ?: ArrayList()
        val quickParks = state?.quickParkSessions ?: ArrayList()
        // With no session state, quick park is treated as enabled.
        val isQuickParkEnabled = state?.sessionState?.canQuickPark ?: true

        if (completeList.isNotEmpty()) {
            val headerTitle = activity?.resources?.getString(R.string.active_sessions) ?: "Active Sessions"
            modelItems += SessionModel(headerTitle,
                    2,
                    viewModel,
                    completeList.sortedBy { it.endTime },
                    clicksFromCarousels,
                    clockSubject)
        }

        // Use the sessions of the configured quick park zones, if there are any.
        val zoneIds = state?.sessionState?.quickParkZoneIds ?: emptyList()
        // When quick park zone ids are configured, the view model supplies the sessions for those
        // zones. Otherwise the state's own quickParkSessions are used. The progress and
        // updating-empty checks below still read state.quickParkSessions, not this list.
        val quickParkSessions = if (zoneIds.isNotEmpty()) viewModel.sessionsFor(zoneIds) else quickParks


        if (isQuickParkEnabled && quickParkSessions.isNotEmpty()) {
            val quickParkTitle = activity?.resources?.getString(R.string.quick_park) ?: "Quick Park"
            modelItems += SessionModel(quickParkTitle,
                    3,
                    viewModel,
                    quickParkSessions,
                    clicksFromCarousels,
                    clockSubject)
        }

        val shouldShowProgress = state?.activeSessions?.isEmpty() == true
                && state.quickParkSessions.isEmpty()
                && (state.isLoading || state.isUpdating)
        if (shouldShowProgress) {
            modelItems += SessionModel(null,
                    4,
                    null,
                    null,
                    clicksFromCarousels,
                    clockSubject)
        }

        val shouldShowEmpty = state?.activeSessions?.isEmpty() == true
                && !state.isLoading
                && (!isQuickParkEnabled || quickParkSessions.isEmpty())

        val shouldShowUpdatingEmpty = state?.activeSessions?.isEmpty() == true
                && state.quickParkSessions.isEmpty()
                && !state.isLoading
                && !state.isUpdating

        // A null state always adds the empty row.
        if (state == null || shouldShowEmpty || shouldShowUpdatingEmpty) {
            val defaultZoneId = SessionStatusKeys.defaultZoneId()
            val defaultZoneName = state?.sessionState?.zoneOptions?.firstOrNull { it.id == defaultZoneId }?.name

            // The row text is the default zone's name when zoneOptions contains it. Otherwise it
            // is the no-session message built with the app name, or an empty string when the view
            // is gone.
            val noActiveSessionName: String = defaultZoneName ?: view?.let {
                val appName = it.resources.getString(R.string.app_name)
                it.resources.getString(R.string.no_active_session, appName)
            } ?: ""
            modelItems += SessionModel(noActiveSessionName,
                    1,
                    null,
                    null,
                    clicksFromCarousels,
                    clockSubject)
        }

        // The adapter receives the full list every time; rows are not diffed here.
        adapter.setItems(modelItems)
        updateToolbarTitle(viewModel.viewState.value)
    }

    /**
     * Refreshes long-session reminders and returns early when detached. A session is kept only if
     * it lasts at least 1440 minutes and its remind time is still ahead. For example, a session
     * from 09:00 to 12:00 the next day lasts 1620 minutes; with a 60-minute lead, the reminder is
     * at 11:00 on the second day. All kept reminders are scheduled, saved ones that are no longer
     * present are cancelled, and the new list replaces the saved one.
     */
    private fun scheduleSessionNotifications(list: List<Session>) {
        val appCtx = context ?: return

        // Calculate updated list.
        val sessionNotifications = mutableListOf<SessionNotification>()
        list.forEach { session ->
            val zoneId = ZoneId.of(session.zone.timeZone)
            val now = ZonedDateTime.now(zoneId)
            val graceMinutes = getNotifyLeadMinutes(session)
            val difference = (session.endTime.toEpochSecond() - session.startTime.toEpochSecond()) / 60
            // Converting to the zone's own time zone keeps the comparison with now consistent for
            // that zone.
            val safeTime = session.endTime.atZoneSameInstant(zoneId)
                .minusMinutes(graceMinutes)

            // Skips only this session; the loop carries on with the next one.
            if (safeTime.isBefore(now) || difference < 1440) return@forEach

            val sessionNotification = SessionNotification(
                sessionId = session.id,
                endTime = session.endTime,
                timezone = session.zone.timeZone,
                remindTime = safeTime.toEpochSecond() * 1000,
                number = session.zone.number
            )
            sessionNotifications.add(sessionNotification)
        }

        // Schedule the new notifications.
        sessionNotifications.forEach { notification ->
            SessionNotifier.schedule(appCtx, notification)
        }

        // Previously saved notifications.
        val previousList = SessionPreferencesStore(sharedPreferences).load()
        // The saved entries that are no longer in the new list.
        // Matching relies on SessionNotification equality.
        val removed = previousList.minus(sessionNotifications.toSet())

        // Cancel these notifications.
        removed.forEach { remove ->
            SessionNotifier.cancel(appCtx, remove)
        }

        // Save the notifications for future use.
        SessionPreferencesStore(sharedPreferences).save(sessionNotifications)
    }

    /**
     * Reached only when loading has finished and at least one active session exists. Each call
     * re-registers the session observer and the authorization subscription.
     */
    private fun onSessionsLoaded(state: ActiveSessionState) {
        observeSessions()
        scheduleSessionNotifications(state.activeSessions)
    }

    /**
     * A new adapter is created for every view, which replaces any adapter kept from an earlier
     * view.
     */
    private fun setupRecyclerView(view: View): RecyclerView {
        adapter = SessionAdapter()
        val carouselView = view.findViewById<CarouselViewInScroll>(R.id.carouselView)

        carouselView.layoutManager = LinearLayoutManager(activity)
        carouselView.adapter = adapter
        return carouselView
    }

    private fun observeSessions() {
        activeSessionObserver = Observer { onActiveSessionChanged(it) }
        // The observer is replaced on each call, and the previous authorization subscription is
        // disposed before a new one is made.
        sessionRepository.getSessionExpiringFirst(true, 1440L).reObserve(this, activeSessionObserver)
        sessionEventDisposable?.dispose()
        sessionEventDisposable = authorizationEventProvider.toFlowable().subscribe(::onAuthorizationEvent)
    }

    private fun onActiveSessionChanged(session: Session?) {
        // A null session leaves any worker already scheduled untouched.
        if (session == null) return
        val leadMinutes = getNotifyLeadMinutes(session)
        scheduleSessionWorker(session, leadMinutes)
    }

    private fun onAuthorizationEvent(event: AuthorizationEventProvider.Event) {
        // An unauthorized event stops the session worker service; other events are ignored.
        if (event == AuthorizationEventProvider.Event.UNAUTHORIZED) {
            ActiveSessionCoroutineWorker.stopService(context)
        }
    }

    private fun setupToolbar(view: View) {
        // The app bar is made non-scrollable. Its title and enabled state depend only on whether a
        // view state already exists when the view is created.
        view.findViewById<AppBarLayout>(R.id.appBar)?.let { ViewUtils.setScrollable(it, false) }
        val toolbar: MaterialToolbar =
                view.findViewById<AppBarLayout>(R.id.appBar).findViewById(R.id.toolbar)
        val collapsingToolbarLayout =
                view.findViewById<AppBarLayout>(R.id.appBar).findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
        configureToolbar(toolbar, false)
        val enableToolbar = viewModel.viewState.value != null
        ViewUtils.setTitleEnabled(collapsingToolbarLayout, enableToolbar)
        view.findViewById<AppBarLayout>(R.id.appBar).isEnabled = enableToolbar
    }

    private fun showAddTimeFragment(sessionId: Long) {
        val fragment = AddTimeFragment.newInstance(sessionId, preferences.isAppUsingV3RatePicker)
        showFragment(fragment, "ADD_TIME_FRAGMENT")
    }

    private fun showAppReviewDialog(sessionId: Long) {
        val fragment = AppReviewDialog.newInstance(sessionId)
        showFragment(fragment, "APP_REVIEW_DIALOG_FRAGMENT")
    }

    /**
     * Replaces the container's content through the activity's fragment manager without adding to
     * the back stack. Does nothing when the fragment is detached.
     */
    private fun showFragment(fragment: Fragment, tag: String) {
        activity?.also { fragmentActivity ->
            fragmentActivity.supportFragmentManager.beginTransaction()
                .replace(R.id.activeSessionFragmentContainer, fragment, tag)
                .commit()
        }
    }

    private fun showSmsPreferences(sessionId: Long) {
        val fragment = SmsPreferencesFragment.newInstance(sessionId)
        showFragment(fragment, "SMS_PREFERENCES_FRAGMENT")
    }

    /**
     * A null id does nothing. The selected id is cleared first so the same id is not handled
     * again. The session is watched until both the amount paid and the wallet balance can be
     * formatted; then the observer is removed and the message is shown once. A session without a
     * wallet never shows the message and keeps its observer.
     */
    private fun observeSessionData(sessionId: Long?) {
        sessionId?.also {
            // Clear the selected session ID.
            confirmPaymentSharedViewModel.setSelectedSessionId(null)

            val sessionObservable = sessionRepository.get(it)
            sessionObservable.observe(this) { resource ->
                val amountPaidString =
                        resource.data?.let { session ->
                            CurrencyFormatter.format(session.total, session.currency, activity as Context)
                        }
                val walletBalanceString =
                        resource.data?.let { session ->
                            session.wallet?.let { wallet ->
                                CurrencyFormatter.format(wallet.balance, session.currency, activity as Context)
                            }
                        }
                if (amountPaidString != null && walletBalanceString != null) {
                    sessionObservable.removeObservers(this)
                    showMessage(R.string.session_started, amountPaidString, walletBalanceString)
                }
            }
        }
    }

    private fun onViewStateChanged(viewState: ActiveSessionState) {
        // Reminder and worker scheduling run only after loading, so a partial list does not cancel
        // saved reminders.
        if (!viewState.isLoading && viewState.activeSessions.isNotEmpty()) {
            onSessionsLoaded(viewState)
        }

        // Rebuild the carousels when state changes.
        rebuildCarousels()

        val updatedZone = viewState.zone
        if (updatedZone != null) {
            val occupancyInfo = updatedZone.occupancy
            // Create-session starts when occupancy reports open, the zone is open, or payment is
            // required. The session state is refreshed whenever a zone is present, whether or not
            // that happens.
            if ((occupancyInfo != null && occupancyInfo.open) || updatedZone.isOpen || viewModel.requiresPayment) {
                startCreateSession()
            }
            viewModel.refreshSessionState()
        }

        updateToolbarTitle(viewState)

        // There is a new quote results.
        val quoteId = viewState.quoteId
        // Each emission of the quote opens confirm payment. markQuoteRequested runs right away,
        // without waiting for the quote.
        if (quoteId != null) {
            viewModel.quoteFor(quoteId.toLong())
                .reObserve(this) {
                    startConfirmPayment(quoteId.toLong(), viewState, it)
                }
            viewModel.markQuoteRequested()
        }

        // Process any pending actions.
        viewState.pendingAction?.also { action ->
            view?.findViewById<LoadingButton>(R.id.startParkingButton)?.apply {
                // Any pending action other than NONE clears the spinner; NONE keeps its current
                // value.
                isLoading = action == ActiveSessionState.PendingAction.NONE && isLoading
            }
            // Each handled action acknowledges the error after showing its message, so the same
            // error is not shown again on the next state.
            when (action) {
                ActiveSessionState.PendingAction.QUOTE_REQUEST -> {
                    viewState.quoteError?.also { showQuoteError(it) }
                    viewModel.acknowledgeError()
                }
                ActiveSessionState.PendingAction.ZONE_REQUEST -> viewModel.acknowledgeError()
                ActiveSessionState.PendingAction.QUICK_PARK_UNAVAILABLE -> {
                    showError(R.string.error_quick_park)
                    viewModel.acknowledgeError()
                }
                ActiveSessionState.PendingAction.SINGLE_ZONE_CLOSED -> {
                    analytics.track(
                        "create_session_single_zone_closed",
                        bundleOf("zone_number" to viewState.zoneNumber)
                    )
                    showError(R.string.error_zone_closed_friendly_message)
                    viewModel.acknowledgeError()
                }
                ActiveSessionState.PendingAction.SESSIONS_UNAVAILABLE -> {
                    showSessionsUnavailableError()
                    viewModel.acknowledgeError()
                }
                else -> {
                }
            }
        }
        if (viewState.sessionState != null && toolbar != null) {
            if (toolbar?.navigationIcon == null) {
                toolbar?.also(::setupNavigationIcon)
            }
        }
    }

    /**
     * Stops the spinner and marks the active-session screen as the source, so
     * onConfirmPaymentEvent accepts the result. Null state fields are sent as empty strings or
     * false.
     */
    private fun startConfirmPayment(quoteId: Long, viewState: ActiveSessionState, quote: Quote) {
        view?.findViewById<LoadingButton>(R.id.startParkingButton)?.isLoading = false
        confirmPaymentSharedViewModel.source = ConfirmPaymentSource.ACTIVE_SESSION_SCREEN
        val passedBundle = Bundle()
        passedBundle.putLong("QUOTE_ID", quoteId)
        passedBundle.putString("ZONE_NUMBER", viewState.zoneNumber ?: "")
        passedBundle.putString("ZONE_NAME", viewState.zoneName ?: "")
        passedBundle.putString("SPACE_OR_LPN", viewState.spaceOrLpn ?: "")
        passedBundle.putBoolean("ZONE_SMS_ENABLED", viewState.zoneSmsEnabled ?: false)
        passedBundle.putString("LOCATION_TYPE", viewModel.locationType(activity as Context))
        passedBundle.putBoolean("IS_COMMERCIAL_ZONE_SELECTED", viewState.isCommercialZoneSelected ?: false)
        passedBundle.putBoolean("IS_WALLET_ONLY", quote.isWalletOnly())

        startActivity(
            Intent(activity, ControllerActivity::class.java)
                .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.Controller.CONFIRM_PAYMENT_CONTROLLER)
                .putExtra("QUICK_PARK_BUNDLE_KEY", passedBundle)
        )
    }

    private fun updateClock(tick: Long?) {
        // The tick value is ignored; rows always receive the current time from Clock.
        clockSubject.onNext(Clock.now())
    }

    /**
     * Picks the reminder lead time from the session length. The periods are searched from the end
     * of the list for the first durationLimit below the length. For example, with periods (limit
     * 0, 5 min), (60, 15), (1440, 60) and a 90-minute session, 1440 < 90 fails and 60 < 90
     * matches, giving 15. If nothing matches, the last period's minutes are used.
     */
    private fun getNotifyLeadMinutes(session: Session): Long {
        // The session length in minutes, compared against each durationLimit.
        val elapsedMinutes = (session.endTime.toEpochSecond() - session.startTime.toEpochSecond()) / 60
        return try {
            settingsRepo.sessionOptions.gracePeriods.reversed().first {
                it.durationLimit < elapsedMinutes
            }.minutes
        } catch (e: NoSuchElementException) {
            // No grace period matched the session duration, use the last one.
            settingsRepo.sessionOptions.gracePeriods.last().minutes
        }
    }

    private fun onConfirmPaymentEvent(event: ConfirmPaymentEvent?) {
        // Ignores events from other sources. Any accepted event is cleared afterwards, including
        // those with no action here.
        if (event != null && confirmPaymentSharedViewModel.source == ConfirmPaymentSource.ACTIVE_SESSION_SCREEN) {
            when (event) {
                ConfirmPaymentEvent.SUCCESS_SHOW_APP_REVIEW -> {
                    confirmPaymentSharedViewModel.appReviewSessionId?.let { showAppReviewDialog(it) }
                }
                ConfirmPaymentEvent.SUCCESS_SHOW_SMS -> {
                    confirmPaymentSharedViewModel.smsSessionId?.let {
                        showSmsPreferences(it)
                    }
                }
                else -> {
                    // Don't handle other events here
                }
            }

            confirmPaymentSharedViewModel.clearEvent()
        }
    }

    /**
     * Maps the error type string to that type's message. An unknown type shows nothing.
     */
    private fun showQuoteError(type: String) {
        when (type) {
            QuoteService.QuoteErrorType.INVALID_SESSION.errorType ->
                showError(QuoteService.QuoteErrorType.INVALID_SESSION.errorString)
            QuoteService.QuoteErrorType.INVALID_VEHICLE.errorType ->
                showError(QuoteService.QuoteErrorType.INVALID_VEHICLE.errorString)
            QuoteService.QuoteErrorType.BAD_REQUEST.errorType ->
                showError(QuoteService.QuoteErrorType.BAD_REQUEST.errorString)
            QuoteService.QuoteErrorType.ZONE_CLOSED.errorType ->
                showError(QuoteService.QuoteErrorType.ZONE_CLOSED.errorString)
            QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorType ->
                showError(QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorString)
            QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType ->
                showError(QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString)
            QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorType ->
                showError(QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorString)
            QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorType ->
                showError(QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorString)
            QuoteService.QuoteErrorType.NOT_FOUND.errorType ->
                showError(QuoteService.QuoteErrorType.NOT_FOUND.errorString)
            QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorType ->
                showError(QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorString)
            QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType ->
                showError(QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString)
            QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorType ->
                showError(QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorString)
            QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType ->
                showError(QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorString)
        }
    }

    /**
     * Queues one worker for the session under a unique name with REPLACE, so a newer session
     * replaces any pending job. The notification is sent as JSON under "configuration". remindTime
     * is the end time minus the lead, in milliseconds; for example, an end at 12:00 with a
     * 15-minute lead gives 11:45.
     */
    private fun scheduleSessionWorker(session: Session, leadMinutes: Long) {
        val context = context ?: return
        val workRequest = OneTimeWorkRequest.Builder(ActiveSessionCoroutineWorker::class.java)

        val notification = SessionNotification(
                sessionId = session.id,
                endTime = session.endTime,
                timezone = session.zone.timeZone,
                remindTime = session.endTime.minusMinutes(leadMinutes).toEpochSecond() * 1000,
                notifyLeadMinutes = leadMinutes,
                number = session.zone.number)

        val builder = Data.Builder().apply {
            putString("configuration", Gson().toJson(notification))
        }
        workRequest.setInputData(builder.build())
        WorkManager.getInstance(context)
                .beginUniqueWork(ActiveSessionCoroutineWorker::class.java.name,
                        ExistingWorkPolicy.REPLACE, workRequest.build())
                .enqueue()
    }

    private fun startCreateSession() {
        analytics.track("parking_session_new")
        // The spinner is cleared when payment is required, since the confirm dialog takes over.
        if (viewModel.requiresPayment) {
            view?.findViewById<LoadingButton>(R.id.startParkingButton)?.apply {
                isLoading = false
            }
        }
        // The create-session screen opens only from the dialog's callback, with the configured
        // prompt.
        PaymentDialogs.confirm(
            activity as Context,
            viewModel.viewState.value?.sessionState?.options?.createSessionPrompt
        ) {
            startActivity(Intent(activity, ControllerActivity::class.java)
                .putExtra(
                    "CONTROLLER_KEY",
                    ControllerActivity.Companion.Controller.CREATE_SESSION_CONTROLLER
                )
                .putExtra("IS_APP_USING_V3_RATEPICKER", preferences.isAppUsingV3RatePicker)
            )
        }
    }

    private fun onSessionEvent(event: Event) {
        when (event.type) {
            Event.EventType.ADD_TIME -> {
                analytics.track("parking_session_active_extend")
                // The cast throws if data is not a Long.
                showAddTimeFragment(event.data as Long)
            }
            Event.EventType.SESSION_DETAIL_REQ -> {
                startActivity(
                    Intent(activity, ControllerActivity::class.java)
                        .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.Controller.SESSION_DETAIL_CONTROLLER)
                        .putExtra("SESSION_ID", event.data as Long)
                        .putExtra("IS_APP_USING_V3_RATEPICKER", preferences.isAppUsingV3RatePicker)
                )
            }
            Event.EventType.QUICK_PARK -> {
                (event.data as? Session)?.also { session ->
                    view?.findViewById<LoadingButton>(R.id.startParkingButton)?.apply {
                        isLoading = true
                    }
                    analytics.track("parking_session_quickpark_park_again")
                    PaymentDialogs.confirm(
                        activity as Context,
                        viewModel.viewState.value?.sessionState?.options?.quickParkPrompt
                    ) {
                        viewModel.parkAgain(session)
                    }
                }
            }
            Event.EventType.SESSION_EXPIRED -> {
                // An expired session only triggers a rebuild from the current state; nothing is
                // reloaded here.
                rebuildCarousels()
            }
        }
    }

    private fun onSessionIdSelected(sessionId: Long?) {
        // Handles only the first value per resume; onResume observes again.
        confirmPaymentSharedViewModel.selectedSessionId.removeObservers(this)
        observeSessionData(sessionId)
    }

    private fun onPrimaryButtonClick(view: View, clicked: View) {
        // When payment is required, the spinner starts and payment confirmation goes to the view
        // model. Otherwise the create-session flow starts directly.
        if (viewModel.requiresPayment) {
            val loadingButton = view.findViewById<LoadingButton>(R.id.startParkingButton)
            loadingButton?.apply {
                isLoading = true
            }
            viewModel.confirmPayment()
        } else {
            startCreateSession()
        }
    }

    override fun getScreenName(): String = activeScreenName
}
