package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.repository.networkOnly
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.tickets.BaseError

/** The feeling map: the feelings one can place and sending one (with an optional photo). */
class FeelingsRepository {

    fun feelingTypes(): LiveData<Resource<List<FeelingType>>> =
        networkOnly { CityguideClient.feelingsInstance.feelingTypes() }

    fun sendFeeling(typeId: Int, lat: Double, lon: Double, comment: String?, imageBase64: String?): LiveData<Resource<BaseError>> =
        networkOnly { CityguideClient.feelingsInstance.sendFeeling(FeelingReq(typeId, lat, lon, comment, imageBase64)) }
}
