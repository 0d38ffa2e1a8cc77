package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.Icon

/**
 * The state an icon is drawn in: DEFAULT, OPEN (an item already opened, e.g. a read envelope) or
 * ACTIVE (the selected tab).
 */
enum class IconStateType {
    DEFAULT,
    OPEN,
    ACTIVE;

    companion object {
        /** Whether the icon has an OPEN look: an asset icon with a name_open.png beside it. */
        fun openable2(iconUrl: String?): Boolean {
            if (iconUrl == null || !iconUrl.startsWith(Icon.ASSETS)) return false
            return Icon.assetExists(iconUrl.removePrefix(Icon.ASSETS) + "_open.png")
        }

        /** OPEN for an item the user has opened, DEFAULT otherwise. */
        fun getStateForItem(guid: Long): IconStateType =
            if (CityguidePrefs.isItemOpened(guid)) OPEN else DEFAULT
    }
}
