/*
 * Hosts every screen in the window's content view through the fragment manager.
 * ActiveSessionFragment is added once, on first creation, and navigateTo swaps in a page titled
 * after the destination. Each navigation is pushed on the back stack, so back pops the page and
 * restores the sessions fragment.
 */
package io.parking.core.ui.scenes.pager

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.activesession.ActiveSessionFragment
import com.passportparking.mobile.epark.R

/** The app's start: the active-sessions screen, and the pages it navigates to. */
class PagerActivity : AppCompatActivity() {
    /**
     * Each destination carries the string resource that its page shows as its title.
     */
    enum class Destination(@StringRes val title: Int) { ACCOUNT(R.string.account), FIND_PARKING(R.string.find_parking) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores its fragments itself; adding here again
        // would stack a second sessions fragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, ActiveSessionFragment()).commit()
        }
    }

    /** Makes the destination the current page; back returns to the sessions. */
    fun navigateTo(destination: Destination) {
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, PageFragment().apply { arguments = bundleOf("title" to destination.title) })
            .addToBackStack(null)
            .commit()
    }

    /** A page of the larger app that is not part of this code: its title only. */
    class PageFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            TextView(inflater.context).apply {
                // requireArguments throws if the page was made without the bundle that navigateTo
                // sets.
                setText(requireArguments().getInt("title"))
                gravity = Gravity.CENTER
                textSize = 24f
            }
    }
}
