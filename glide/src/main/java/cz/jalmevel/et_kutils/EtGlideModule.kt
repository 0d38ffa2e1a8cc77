package cz.jalmevel.et_kutils

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * The app's Glide module; from it Glide's annotation processor generates GlideApp and
 * GlideRequest in this package.
 */
@GlideModule
class EtGlideModule : AppGlideModule()
