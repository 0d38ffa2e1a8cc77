package cz.jalmevel.cityguide.config

/**
 * Push categories offered in the settings ("notifikace_new" / "notifikace_new2" blocks).
 */
class Notifications(
    val pushCategoryGroups: List<PushCategoryGroup?>? = null,
    val pushCategoryGroupsNew: List<PushCategoryGroupNew?>? = null,
    val localizedNotification: LocalizedNotification? = null
)

/** A group of push categories under one heading (OneSignal tags by category id). */
class PushCategoryGroup(
    val groupName: String?,
    val pushCategories: List<Category?>?
)

/**
 * A group of bit-packed push categories (OneSignal "notif<N>" tags); groupWithCheck shows a
 * switch for the whole group, expandable lets it fold.
 */
data class PushCategoryGroupNew(
    val groupName: String?,
    val pushCategories: List<Category?>?,
    val groupWithCheck: Boolean? = false,
    val expandable: Boolean? = false
)

/** One push category: id is its tag (old groups), bitIndex its bit (new groups). */
class Category(
    val id: String?,
    val name: String?,
    val defaultValue: Boolean = true,
    val bitIndex: Int? = null
)

/** Notifications limited to areas the user picks (stored in CityguidePrefs' localized notifs). */
class LocalizedNotification(
    val name: String?,
    val categories: List<Cat?>
)

class Cat(
    val id: String?,
    val name: String?
)
