/*
 * Stateless view helpers: tying a disposable to a screen's CompositeDisposable, colouring a whole
 * Spannable, switching an app bar's scroll behaviour and turning a collapsing toolbar's title on
 * or off.
 */
package view

import android.content.Context
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

object ViewUtils {
    fun bindLifecycle(disposables: CompositeDisposable, disposable: Disposable) {
        disposables.add(disposable)
    }

    fun setSpanColor(spannable: Spannable, context: Context, @ColorRes color: Int) {
        // The span covers the whole text and is exclusive at both ends, so text inserted at either
        // edge later is not coloured.
        spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, color)), 0, spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Lets the app bar's first child scroll away with the content, or pins it. */
    fun setScrollable(appBar: AppBarLayout, scrollable: Boolean) {
        (appBar.getChildAt(0)?.layoutParams as? AppBarLayout.LayoutParams)?.scrollFlags = if (scrollable) {
            // With these flags the child scrolls off and stays collapsed until the content returns
            // to the top; 0 clears every flag, which pins it. An empty bar, or a child without
            // AppBarLayout.LayoutParams, is left alone.
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        } else 0
    }

    fun setTitleEnabled(layout: CollapsingToolbarLayout, enabled: Boolean) {
        layout.isTitleEnabled = enabled
    }
}
