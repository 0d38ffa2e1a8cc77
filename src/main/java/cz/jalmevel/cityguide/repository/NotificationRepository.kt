package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.NotifBody
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.vo.Resource

/** The notification groups the backend offers (the "notifikace_fb" settings). */
class NotificationRepository {

    fun notificationConfig(): LiveData<Resource<NotifBody>> =
        networkOnly { CityguideClient.notificationInstance.notificationConfig() }
}
