/*
 * The Application lazily builds one Graph of shared instances, and Injector assigns them to
 * fragment fields. Both fragments get the same api, settings and ConfirmPaymentSharedViewModel,
 * while every inject call creates a new view model. ParkingServer serves as both ParkingService
 * and QuoteService.
 */
package ic

import addtime.AddTimeFragment
import addtime.AddTimeViewModel
import android.app.Application
import android.content.Context
import app.activesession.ActiveSessionFragment
import app.activesession.ActiveSessionViewModel
import androidx.work.Configuration
import common.SessionStatusKeys
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.session.SessionRepository
import payment.ConfirmPaymentSharedViewModel
import settings.SettingsRepository
import settings.UserPreferences
import stubs.ParkingServer

/** The app: it holds the one graph and starts WorkManager on first use. */
class ParkingApplication : Application(), Configuration.Provider {
    /**
     * Built on first access and kept for the life of the process.
     */
    val graph by lazy { Injector.Graph(this) }

    /**
     * WorkManager asks the Application for this default configuration on demand.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}

/** Hand-written injection: one app-wide graph, a new view model per fragment. */
object Injector {
    class Graph(context: Context) {
        val server = ParkingServer.start()
        val preferences = context.getSharedPreferences("parking", Context.MODE_PRIVATE)!!
        val api = AuthorizationEventProvider()
        val settings = SettingsRepository()
        val userPreferences = UserPreferences(preferences)
        val sessions = SessionRepository(server, api)
        val confirmPayment = ConfirmPaymentSharedViewModel()

        init {
            // SessionStatusKeys gets its preferences only when the graph is built; before that its
            // reads return null.
            SessionStatusKeys.preferences = preferences
        }
    }

    /**
     * Expects the application to be ParkingApplication; any other class makes the cast throw.
     */
    fun graph(context: Context) = (context.applicationContext as ParkingApplication).graph

    fun inject(fragment: AddTimeFragment) = with(graph(fragment.requireContext())) {
        fragment.appSettings = settings
        // The server is passed twice, once as ParkingService and once as QuoteService.
        fragment.viewModel = AddTimeViewModel(server, server, api, confirmPayment)
        // This is the same instance the view model writes lastQuoteRequest to, so the fragment
        // sees that request.
        fragment.confirmPaymentSharedViewModel = confirmPayment
    }

    fun inject(fragment: ActiveSessionFragment) = with(graph(fragment.requireContext())) {
        fragment.authorizationEventProvider = api
        fragment.settingsRepo = settings
        fragment.viewModel = ActiveSessionViewModel(server, server, api, settings)
        fragment.confirmPaymentSharedViewModel = confirmPayment
        fragment.sharedPreferences = preferences
        fragment.preferences = userPreferences
        fragment.sessionRepository = sessions
        // settingsRepo and settings receive the same SettingsRepository instance.
        fragment.settings = settings
    }
}
