/*
 * Runs the data layer against the test server that the runner sets up. A content import is parsed
 * into Room and read back through section DAO queries, and several repositories are asked for
 * their LiveData resources. Two private extensions turn LiveData into blocking reads: they observe
 * forever and pump the Robolectric main looper until a condition holds or ten seconds pass.
 * `result` builds on `await` to wait past the LOADING state.
 */
package cz.jalmevel.cityguide

import android.os.Looper
import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.preparator.NoRegistrationException
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.cityguide.repository.NiaRepository
import cz.jalmevel.cityguide.repository.NotificationRepository
import cz.jalmevel.cityguide.repository.Survey2Repository
import cz.jalmevel.cityguide.repository.TicketRepository
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The data layer against the local server: the content import into Room and the repositories. */
@RunWith(AppTestRunner::class)
class DataTest {

    /**
     * Polls every 20 ms and idles the main looper each round, so queued main-thread deliveries
     * reach the observer. It returns the last value seen, which may still be null, once `done`
     * holds or the 10-second deadline passes.
     */
    private fun <T> LiveData<T>.await(done: (T?) -> Boolean = { it != null }): T? {
        var value: T? = null
        observeForever { value = it }
        val end = System.currentTimeMillis() + 10_000
        while (!done(value) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return value
    }

    /**
     * Waits for the first emission that is not LOADING. The `!!` throws, and so fails the test, if
     * only null arrives before the deadline.
     */
    private fun <T> LiveData<Resource<T>>.result(): Resource<T> = await { it != null && it.status != Status.LOADING }!!

    @Test
    fun importsTheXmlDatabaseIntoRoom() {
        val response = runBlocking { CityguidePreparatorRepository().importUrl(c.preparatorUrl) }
        assertTrue(response.content.sections.isNotEmpty())
        val section = DB.sectionDao().loadBriefByGuid(1).await()
        assertEquals("Aktuality", section?.title)
        // The default condition accepts any non-null value, which includes an empty list, so this
        // waits until at least one child is present.
        val children = DB.sectionDao().loadFullWithChildren(2).await { !it.isNullOrEmpty() }!!
        assertTrue(children.any { it.guid == 23L })
        val dashboard = DB.sectionDao().loadDashboard().await { !it.isNullOrEmpty() }!!
        assertTrue(dashboard.all { it.guid != 21L })
        // a second import replaces the content, nothing doubles
        runBlocking { CityguidePreparatorRepository().importUrl(c.preparatorUrl) }
        // Compares the dashboard size taken before the second import with the size read after it.
        assertEquals(dashboard.size, DB.sectionDao().loadDashboard().await { !it.isNullOrEmpty() }!!.size)
    }

    @Test
    fun repositoriesAnswerFromTheLocalServer() {
        assertEquals(Status.SUCCESS, TicketRepository.categories().result().status)
        assertNotNull(TicketRepository.categories().result().data?.firstOrNull())
        assertEquals(Status.SUCCESS, Survey2Repository.surveys().result().status)
        assertEquals(Status.SUCCESS, MPItemsRepository.items("bazar").result().status)
        assertEquals(Status.SUCCESS, NotificationRepository().notificationConfig().result().status)
        // the e-shop asks for a NIA registration first; the registration itself goes to the server
        assertTrue(NiaRepository.eshop().result().exception is NoRegistrationException)
        assertNotNull(NiaRepository.register("public-key", "ac-token").result().data)
    }
}
