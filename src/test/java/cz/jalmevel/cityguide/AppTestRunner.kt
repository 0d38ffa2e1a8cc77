package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.config.ServerSetting
import cz.jalmevel.stubserver.StubServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric with the local stub server: started once for the JVM before any App starts, the one
 * setting (ServerSetting) pointing every base URL at it. The server's package and this runner are
 * shared with the sandbox, so tests see the same server object. As on a device, the manifest's content providers
 * (WorkManager's and Firebase's initialisers) are installed before the App is created.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        val server: StubServer by lazy { StubServer().also { System.setProperty(ServerSetting.PROPERTY, it.start()) } }
    }

    init {
        server
    }

    override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("cz.jalmevel.stubserver")
            .doNotAcquireClass(AppTestRunner::class.java.name)
            .doNotAcquireClass(Companion::class.java.name)
            .build()

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    /**
     * A test's activities are closed after it: left open, they go on reacting to its background work,
     * which can reach the main looper while Robolectric sets up the next test.
     */
    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        val appRunner = bootstrappedMethod.declaringClass.classLoader.loadClass(AppRunner::class.java.name)
        appRunner.getMethod("closeLaunched").invoke(appRunner.getField("INSTANCE").get(null))
        super.afterTest(method, bootstrappedMethod)
    }
}
