package cz.jalmevel.et_kutils.network.experimental

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * The latest values of both sources as a pair; emits whenever either source emits (the other side
 * is null until its source has emitted).
 */
fun <A, B> zip(a: LiveData<A>, b: LiveData<B>): LiveData<Pair<A?, B?>> {
    val result = MediatorLiveData<Pair<A?, B?>>()
    var lastA: A? = null
    var lastB: B? = null
    result.addSource(a) {
        lastA = it
        result.value = Pair(lastA, lastB)
    }
    result.addSource(b) {
        lastB = it
        result.value = Pair(lastA, lastB)
    }
    return result
}
