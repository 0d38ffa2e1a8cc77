package cz.jalmevel.et_kutils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Delivers the first value to [block], then stops observing. Observes without a lifecycle, so the
 * value arrives even when no screen is active.
 */
fun <T> LiveData<T>.observeOnce(block: (T) -> Unit) {
    observeForever(object : Observer<T> {
        override fun onChanged(t: T) {
            removeObserver(this)
            block(t)
        }
    })
}

/**
 * Delivers the first value of [liveData] to [block] while this owner is active, then stops
 * observing.
 */
fun <T> LifecycleOwner.observeOnce(liveData: LiveData<T>, block: (T) -> Unit) {
    liveData.observe(this, object : Observer<T> {
        override fun onChanged(t: T) {
            liveData.removeObserver(this)
            block(t)
        }
    })
}
