package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource
import cz.jalmevel.et_kutils.network.vo.Resource

/** The call as a network-only resource: LOADING, then SUCCESS with the body or ERROR. */
fun <T> networkOnly(call: () -> LiveData<ApiResponse<T>>): LiveData<Resource<T>> =
    object : NetworkOnlyResource<T>() {
        override fun createCall(): LiveData<ApiResponse<T>> = call()
    }.asLiveData()
