/*
 * Animator listener that ignores every event except the end, where it runs func and then doAfter
 * if one was given.
 */
package cz.jalmevel.cityguide

import android.animation.Animator

class TransformFromSplashListener(private val func: () -> Unit, private val doAfter: (() -> Unit)?) : Animator.AnimatorListener {
    override fun onAnimationRepeat(p0: Animator) {
    }

    override fun onAnimationEnd(p0: Animator) {
        func()
        doAfter?.invoke()
    }

    override fun onAnimationCancel(p0: Animator) {
    }

    override fun onAnimationStart(p0: Animator) {
    }

}
