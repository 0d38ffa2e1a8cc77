/*
 * Turns marketplace API calls into network-only LiveData resources. Each call builds a new
 * resource and caches nothing. Editing needs the item's id.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.model.RatingRes
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.vo.Resource

/** Marketplace items. */
object MPItemsRepository {

    /**
     * The slug picks which list of marketplace items the server returns.
     */
    fun items(slug: String): LiveData<Resource<List<MPItem>>> =
        networkOnly { CityguideClient.marketplaceInstance.getItems(slug) }

    /** Rates an item (1-5 stars, optional comment). */
    fun rate(id: Long, stars: Int, comment: String?): LiveData<Resource<RatingRes>> =
        networkOnly { CityguideClient.marketplaceInstance.rate(id, stars, comment) }

    /**
     * The type allows null, but networkOnly always returns a resource here.
     */
    fun createItem(item: MPItem): LiveData<Resource<MPItemResponse>>? =
        networkOnly { CityguideClient.marketplaceInstance.createItem(item) }

    /** An item without id cannot be edited: null. */
    fun editItem(item: MPItem): LiveData<Resource<MPItemResponse>>? {
        // Without an id, no request is made and the caller gets null instead of an ERROR resource.
        val id = item.id ?: return null
        return networkOnly { CityguideClient.marketplaceInstance.editItem(id, item) }
    }
}
