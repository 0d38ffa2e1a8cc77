package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import android.util.Patterns
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.model.ItemFull
import java.util.Date

/**
 * The data of a detail screen: the item (by itemGuid), the items its POIS attribute names (by
 * their urls) and the booking form being filled in.
 */
class DetailViewModel : ViewModel() {

    val itemGuid = MutableLiveData<Long>()

    val itemEager: LiveData<ItemFull?> = Transformations.switchMap(itemGuid) { guid ->
        App.database.itemDao().loadFullByGuid(guid)
    }

    val itemPoisUrls = MutableLiveData<List<String>>()

    val itemPois: LiveData<List<ItemFull>> = Transformations.switchMap(itemPoisUrls) { urls ->
        App.database.itemDao().loadFullByUrls(urls)
    }

    val booking = Booking()
}

/** A booking being filled in: who, when (day and term). */
class Booking {
    var name: String = ""
    var email: String = ""
    var phone: String = ""
    var date: Date = Date()
    var time: String = ""

    /** Name, a valid e-mail and a term are needed; the phone too when the reservation requires it. */
    fun isAllSetAndValid(): Boolean =
        name.isNotBlank()
                && Patterns.EMAIL_ADDRESS.matcher(email).matches()
                && (!RC.reservation.phoneRequired || phone.isNotBlank())
                && time.isNotBlank()
}
