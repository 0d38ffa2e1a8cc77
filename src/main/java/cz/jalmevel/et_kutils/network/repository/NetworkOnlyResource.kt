package cz.jalmevel.et_kutils.network.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.network.vo.Resource

/**
 * A resource loaded only from the network, never cached: [asLiveData] gives LOADING, then SUCCESS
 * with the reply body (null for an empty reply) or ERROR with the error text.
 * The call is made on the first [asLiveData], after the subclass is fully built.
 */
abstract class NetworkOnlyResource<T> {

    private val result: LiveData<Resource<T>> by lazy { fetchFromNetwork() }

    fun asLiveData(): LiveData<Resource<T>> = result

    abstract fun createCall(): LiveData<ApiResponse<T>>

    private fun fetchFromNetwork(): LiveData<Resource<T>> {
        val mediator = MediatorLiveData<Resource<T>>()
        mediator.value = Resource.loading(null)
        val apiResponse = createCall()
        mediator.addSource(apiResponse) { response ->
            mediator.removeSource(apiResponse)
            mediator.value = when (response) {
                is ApiSuccessResponse -> Resource.success(response.body)
                is ApiErrorResponse -> Resource.error(response.errorMessage, null)
                else -> Resource.success(null)
            }
        }
        return mediator
    }
}
