package cz.jalmevel.et_kutils

import android.content.Context

/**
 * Function form of [appContext], for callers written that way.
 */
fun getAppContext(): Context = appContext
