package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

/**
 * Eshop responce.
 */
data class EshopRes(
    @Json(name = "shop_categories_list")
    val categories: List<EshopCategory>?,
    @Json(name = "shop_items_list")
    val items: List<EshopItem>?
)
