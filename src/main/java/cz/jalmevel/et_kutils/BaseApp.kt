package cz.jalmevel.et_kutils

import android.app.Application
import android.content.Context
import android.os.Build

/**
 * The application context, set when the app is created (before [BaseApp.initialize] runs).
 */
lateinit var appContext: Context
    private set

/**
 * Base Application of apps using et_kutils: keeps the application context for the library helpers
 * and hands the start-up over to [initialize].
 */
open class BaseApp : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
        initialize()
    }

    /**
     * Start-up work of the app; called once from onCreate, after [appContext] is set.
     */
    open fun initialize() {
    }

    /**
     * True when the app runs inside a test (Robolectric or an instrumented Espresso test).
     */
    fun isRunningTest(): Boolean {
        if (Build.FINGERPRINT == "robolectric") return true
        return try {
            Class.forName("androidx.test.espresso.Espresso")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
