package cz.jalmevel.cityguide.config

import android.content.Context

/**
 * Picks the app's Config: the Pribram flavour is the one in this tree. When a local server is set
 * (ServerSetting), the content and API URLs are pointed at it here, so every reader of `c` gets them.
 */
object ConfigManager {
    fun getConfigClass(context: Context): Config {
        val config: Config = cz.jalmevel.cityguide.pribram.Config()
        if (ServerSetting.localBaseUrl != null) {
            config.preparatorUrl = ServerSetting.url(config.preparatorUrl)
            config.importDebugUrls = config.importDebugUrls.map { ServerSetting.url(it) }
            config.clientBaseUrl = ServerSetting.url(config.clientBaseUrl)
        }
        return config
    }
}
