package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.view.inputmethod.InputMethodManager
import androidx.viewpager.widget.ViewPager

/**
 * Shows the view (VISIBLE) or removes it from the layout (GONE).
 */
fun View.visible(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.GONE
}

@JvmName("visibleOf")
fun visible(view: View, show: Boolean) = view.visible(show)

/**
 * Animates the height from 0 to the view's wrap-content height and leaves it wrap-content.
 * The duration follows the height: 1 ms per dp.
 */
fun View.expand() {
    val parentWidth = (parent as? View)?.width ?: 0
    val widthSpec = if (parentWidth > 0)
        View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
    else
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    val targetHeight = measuredHeight

    // Starts from 1 px, as a 0 height would be skipped in the layout pass.
    layoutParams.height = 1
    visibility = View.VISIBLE
    val animation = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            layoutParams.height = if (interpolatedTime == 1f)
                ViewGroup.LayoutParams.WRAP_CONTENT
            else
                (targetHeight * interpolatedTime).toInt()
            requestLayout()
        }

        override fun willChangeBounds(): Boolean = true
    }
    animation.duration = (targetHeight / resources.displayMetrics.density).toLong()
    startAnimation(animation)
}

/**
 * Animates the height down to 0, then hides the view (GONE) and gives it back its wrap-content
 * height for the next expand.
 */
fun View.collapse() {
    val initialHeight = measuredHeight
    val animation = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            if (interpolatedTime == 1f) {
                visibility = View.GONE
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                requestLayout()
            }
        }

        override fun willChangeBounds(): Boolean = true
    }
    animation.duration = (initialHeight / resources.displayMetrics.density).toLong()
    startAnimation(animation)
}

/**
 * Hides the soft keyboard shown for the activity's focused view.
 */
fun Activity.hideSoftKeyboard2() {
    val view = currentFocus ?: window?.decorView ?: return
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(view.windowToken, 0)
}

@JvmName("hideSoftKeyboard2Of")
fun hideSoftKeyboard2(activity: Activity) = activity.hideSoftKeyboard2()

/**
 * Moves to the next page; stays on the last one.
 */
fun ViewPager.next() {
    val count = adapter?.count ?: 0
    if (currentItem < count - 1) currentItem += 1
}

/**
 * Moves to the previous page; stays on the first one.
 */
fun ViewPager.previous() {
    if (currentItem > 0) currentItem -= 1
}
