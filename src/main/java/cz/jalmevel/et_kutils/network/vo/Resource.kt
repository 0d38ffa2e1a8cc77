package cz.jalmevel.et_kutils.network.vo

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}

/**
 * Data together with the state of its loading. On ERROR, [message] holds the error text (e.g. the
 * server's JSON error body), [data] what the error reply carried, if anything, and [exception]
 * the failure, if one was thrown.
 */
data class Resource<out T>(
    val status: Status,
    val data: T?,
    val message: String?,
    val exception: Throwable? = null
) {
    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data, null)

        fun <T> error(msg: String?, data: T? = null, exception: Throwable? = null): Resource<T> =
            Resource(Status.ERROR, data, msg, exception)

        fun <T> loading(data: T? = null): Resource<T> = Resource(Status.LOADING, data, null)
    }
}

/**
 * Delivers every value to [block] while [owner] is active (LOADING included) and stops observing
 * after the first finished one (SUCCESS or ERROR).
 */
fun <T> LiveData<Resource<T>>.observeOnceWhenFinished(owner: LifecycleOwner, block: (Resource<T>) -> Unit) {
    val liveData = this
    observe(owner, object : Observer<Resource<T>> {
        override fun onChanged(resource: Resource<T>) {
            if (resource.status != Status.LOADING) {
                liveData.removeObserver(this)
            }
            block(resource)
        }
    })
}

@JvmName("observeOnceWhenFinishedOf")
fun <T> observeOnceWhenFinished(liveData: LiveData<Resource<T>>, owner: LifecycleOwner, block: (Resource<T>) -> Unit) =
    liveData.observeOnceWhenFinished(owner, block)
