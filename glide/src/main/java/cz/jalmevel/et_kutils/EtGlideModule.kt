package cz.jalmevel.et_kutils

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import cz.jalmevel.cityguide.config.ServerSetting
import okhttp3.OkHttpClient
import java.io.InputStream

/**
 * The app's Glide module; from it Glide's annotation processor generates GlideApp and
 * GlideRequest in this package. Images load through OkHttp, sent to the local server when one is
 * set (ServerSetting), as the app's API calls are.
 */
@GlideModule
class EtGlideModule : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val client = OkHttpClient.Builder().addInterceptor(ServerSetting.interceptor).build()
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(client))
    }
}
