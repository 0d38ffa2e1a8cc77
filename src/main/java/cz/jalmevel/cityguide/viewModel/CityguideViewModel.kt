package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief

/** The imported content for the shell: dashboard and tab-bar sections, one item by guid. */
class CityguideViewModel : ViewModel() {

    val sectionsDashboard: LiveData<List<SectionBrief>>? = App.database.sectionDao().loadDashboard()

    val sectionsTabbar: LiveData<List<SectionBrief>> = App.database.sectionDao().loadTabbar()

    val itemGuid = MutableLiveData<Long>()

    private val itemEager: LiveData<ItemFull?> = Transformations.switchMap(itemGuid) { guid ->
        App.database.itemDao().loadFullByGuid(guid)
    }

    fun getItemEager(): LiveData<ItemFull?> = itemEager
}
