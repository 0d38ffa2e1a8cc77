package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.config.Config
import cz.jalmevel.cityguide.config.RemoteConfig
import cz.jalmevel.cityguide.preparator.CityguideDatabase

/** The app's config (App.config), set in App.initialize. */
val c: Config
    get() = App.config

/** The parsed remote config values. */
val RC: RemoteConfig
    get() = RemoteConfig

/** The remote config values for the looks of lists and tiles. */
val RC_UI: RemoteConfig.UI
    get() = RemoteConfig.ui

/** The content database (App.database). */
val DB: CityguideDatabase
    get() = App.database
