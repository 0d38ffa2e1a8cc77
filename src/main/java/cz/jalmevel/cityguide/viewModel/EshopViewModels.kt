package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.model.EshopItem
import cz.jalmevel.cityguide.model.EshopPayment
import cz.jalmevel.cityguide.repository.NiaRepository
import cz.jalmevel.et_kutils.network.vo.Status

/** The user's payments: set loadData to (re)load them. */
class EshopCustomPaymentViewModel : ViewModel() {

    val loadData = MutableLiveData<Boolean>()

    private val _refreshing = MutableLiveData(false)
    val refreshing: LiveData<Boolean>? = _refreshing

    val payments = MediatorLiveData<List<EshopPayment>?>()

    init {
        payments.addSource(loadData) { load ->
            if (load == true) {
                val source = NiaRepository.payments()
                payments.addSource(source) { resource ->
                    _refreshing.value = resource.status == Status.LOADING
                    if (resource.status == Status.LOADING) return@addSource
                    payments.removeSource(source)
                    if (resource.status == Status.SUCCESS) payments.value = resource.data
                }
            }
        }
    }
}

/** One e-shop item: posting eshopId reloads it into eshopItem. */
class EshopDetailViewModel : ViewModel() {

    val eshopItem = MediatorLiveData<EshopItem>()

    val eshopId = MutableLiveData<String?>()

    private val _refreshing = MutableLiveData(false)
    val refreshing: LiveData<Boolean> = _refreshing

    init {
        eshopItem.addSource(eshopId) { id ->
            if (id != null) {
                val source = NiaRepository.eshopItem(id)
                eshopItem.addSource(source) { resource ->
                    _refreshing.value = resource.status == Status.LOADING
                    if (resource.status == Status.LOADING) return@addSource
                    eshopItem.removeSource(source)
                    resource.data?.let { eshopItem.value = it }
                }
            }
        }
    }
}
