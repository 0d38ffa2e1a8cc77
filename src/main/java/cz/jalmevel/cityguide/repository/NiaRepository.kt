package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.jalmevel.cityguide.model.EshopBuyRes
import cz.jalmevel.cityguide.model.EshopItem
import cz.jalmevel.cityguide.model.EshopPayment
import cz.jalmevel.cityguide.model.EshopRes
import cz.jalmevel.cityguide.model.EshopTokenRes
import cz.jalmevel.cityguide.model.NiaRegisterRes
import cz.jalmevel.cityguide.preparator.NiaRegisterReq
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.NoRegistrationException
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.tickets.BaseError

/**
 * The e-shop behind the NIA identity. Without a NIA registration and token every call ends with
 * an ERROR whose exception is NoRegistrationException; other errors carry the server's JSON error
 * body as message.
 */
object NiaRepository {

    private fun <T> authorized(call: (String) -> LiveData<ApiResponse<T>>): LiveData<Resource<T>> {
        if (NiaPrefs.getNiaRegRes() == null || NiaPrefs.getNiaJWTTokenRes() == null) {
            return MutableLiveData(Resource.error<T>(null, null, NoRegistrationException()))
        }
        val auth = "Bearer ${NiaPrefs.getNiaJWTTokenRes()?.token}"
        return networkOnly { call(auth) }
    }

    /** Registers the NIA identity (public key and the NIA access-code token) with the e-shop. */
    fun register(publicKey: String?, acToken: String?): LiveData<Resource<NiaRegisterRes>> =
        networkOnly { CityguideClient.niaInstance.register(NiaRegisterReq(publicKey, acToken)) }

    /** The e-shop token (with the user's identity data) for the registered identity. */
    fun token(publicKey: String?, acToken: String?): LiveData<Resource<EshopTokenRes>> =
        networkOnly { CityguideClient.niaInstance.token(NiaRegisterReq(publicKey, acToken)) }

    fun eshop(): LiveData<Resource<EshopRes>> = authorized { CityguideClient.niaInstance.eshop(it) }

    fun eshopItem(id: String): LiveData<Resource<EshopItem>> = authorized { CityguideClient.niaInstance.eshopItem(it, id) }

    fun pay(amount: Int, variableSymbol: String): LiveData<Resource<EshopBuyRes>>? =
        authorized { CityguideClient.niaInstance.pay(it, amount, variableSymbol) }

    fun buy(id: String): LiveData<Resource<EshopBuyRes>>? = authorized { CityguideClient.niaInstance.buy(it, id) }

    fun payments(): LiveData<Resource<List<EshopPayment>>> = authorized { CityguideClient.niaInstance.payments(it) }

    fun deletePayments(): LiveData<Resource<BaseError>> = authorized { CityguideClient.niaInstance.deletePayments(it) }
}
