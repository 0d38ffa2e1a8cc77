package cz.jalmevel.cityguide

import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): launches App and MainActivity under Robolectric against the local stub
 * server, lets the splash, the import and the navigation finish, prints the texts on screen and
 * writes target/start.png. Not part of the test run (surefire picks *Test classes only).
 *   -Dstart.link=cityguide://...        a VIEW link
 *   -Dstart.extras=KEY=value,KEY2=value extras (numbers become Long; DEEPLINK_ITEM_TYPE an Int)
 *   -Dstart.wait=8000                   how long to let it run (ms)
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("start.link")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(it)
        }
        System.getProperty("start.extras")?.split(',')?.filter { it.contains('=') }?.forEach {
            val (k, v) = it.split('=', limit = 2)
            when {
                k == DEEPLINK_ITEM_TYPE -> intent.putExtra(k, v.toInt())
                v.toLongOrNull() != null -> intent.putExtra(k, v.toLong())
                else -> intent.putExtra(k, v)
            }
        }
        val activity = AppRunner.launch(intent).get()
        AppRunner.idle(System.getProperty("start.wait")?.toLongOrNull() ?: 8000)
        println("=== screen: ${AppRunner.currentFragment(activity)?.javaClass?.simpleName}")
        AppRunner.texts(activity).forEach { println(it) }
        val png = AppRunner.screenshot(activity, File("target/start.png"))
        println("=== screenshot: ${png.absolutePath}")
    }
}
