package cz.jalmevel.cityguide.utils

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/** Timber outside dev/debug: only warnings and errors, sent to Crashlytics. */
class ReleaseTree : Timber.Tree() {
    override fun isLoggable(tag: String?, priority: Int): Boolean = priority >= Log.WARN

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.log("${tag ?: ""}: $message")
        if (t != null && priority >= Log.ERROR) crashlytics.recordException(t)
    }
}
