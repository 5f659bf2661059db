/*
 * Runs StoriesRepository and ContentRepository against a local StoriesServer over HTTPS and the
 * SDK's database. Each test instance starts its own server, and setUp points the SDK at it through
 * a system property, clears the AppHolder and database singletons and initialises AppHolder for
 * app1, so no state is carried between tests. Failures reported through storyCallback collect in
 * failures in call order. The tests cover stored stories and their seen marks, fetched ads and
 * base template, errors on a 404 and on a bad payload, and two threads opening the database at
 * once.
 */
package repository

import com.calbedex.android_sdk.db.CytezoDatabase
import core.AppHolder
import core.ErrorEvent
import core.Region
import core.StoryCallback
import entity.StoryId
import entity.StorySeenRequest
import kotlinx.coroutines.runBlocking
import oa.StoryFormat
import oa.StoryType
import entity.StoryGroup
import app.network.ContentRepository
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CyclicBarrier
import kotlin.concurrent.thread
import playback.StoryPlaybackInfo
import storiesserver.StoriesServer
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class StoriesRepositoryTest {
    /**
     * Started when the test instance is built, so setUp can read its url and certificate; tearDown
     * stops it.
     */
    private val server = StoriesServer().start()
    private val failures = mutableListOf<ErrorEvent>()

    @Before
    fun setUp() {
        // The run trusts the stand-in's own certificate; the SDK's HTTPS check stays as it is.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext.socketFactory)
        // Set ahead of AppHolder.initialize below, so the instance it builds is made after the url
        // points at this server.
        System.setProperty(AppHolder.SERVER_URL_PROPERTY, server.url)
        AppHolder.instance = null
        // INSTANCE is reached by reflection and set to null, so the database is opened anew for
        // this test.
        CytezoDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        AppHolder.initialize(RuntimeEnvironment.getApplication(), "key", "app1", Region.EU)
        AppHolder.getInstance().storyCallback = object : StoryCallback {
            override fun onFail(error: ErrorEvent) { failures += error }
        }
    }

    @After
    fun tearDown() {
        server.stop()
        // Cleared so later test classes do not see this server's url.
        System.clearProperty(AppHolder.SERVER_URL_PROPERTY)
    }

    /**
     * Only id 2 is live, so of stories 1 and 2 only the second should show the live label.
     */
    private fun story(id: Long, handle: String) =
        JSONObject().put("id", id).put("handle", handle).put("name", "Story $id").put("live", id == 2L)

    /**
     * Each call makes a new repository on the shared database; the custom param "en gb" is
     * form-encoded as lang=en+gb in the request.
     */
    private fun repository(widgetId: Long) = StoriesRepository(
        widgetId, StoryPlaybackInfo.Builder().addCustomParam("lang", "en gb").build(), AppHolder.getInstance().database
    )

    @Test
    fun fetchedStoriesAreStoredAndKeepTheirSeenMark() = runBlocking {
        // interval 3, offset 1, max_count 2 and provider "house" are the values later read back
        // from the stored group.
        val ads = JSONObject().put("enabled", true).put("format", "CUSTOM").put("interval", 3).put("offset", 1)
            .put("max_count", 2).put("provider", "house")
        server.putWidget("app1", 5, "Deals", listOf(story(1, "first"), story(2, "second")), ads)

        val stories = repository(5).fetchStories()!!
        assertEquals(listOf(1L, 2L), stories.map { it.entity.id })
        assertEquals(listOf("first", "second"), stories.map { it.entity.handle })
        assertTrue(stories[1].showsLiveLabel())
        // single() also proves the fetch made exactly one request to the server.
        assertTrue(server.requests.single().endsWith("/widgets/app1/widget/custom/5/mobile?lang=en+gb&page=1&size=50"))

        // Separate repositories write and read the marks, so the seen list [true, false] for
        // stories 1 and 2 and story 1's startedAt show the marks live in the database, not in one
        // object.
        repository(5).markStoryStarted(StoryId(1))
        repository(5).markStorySeen(StorySeenRequest(1))
        val stored = repository(5).storedStories()
        assertEquals(listOf(true, false), stored.map { it.isSeen() })
        assertNotNull(AppHolder.getInstance().database.userDao.stateOf(1)!!.startedAt)

        val group = repository(5).loadStoryGroup(5)!!
        assertEquals(StoryFormat.CUSTOM, group.format)
        assertEquals(listOf(true, 3, 1, 2, "house"), listOf(group.isEnabled, group.interval, group.offset, group.maxCount, group.adProvider().key()))
        assertTrue(failures.isEmpty())
    }

    @Test
    fun adsAndBaseTemplateComeFromTheServer() = runBlocking {
        server.putAds("app1", "house", listOf(JSONObject().put("id", 90).put("handle", "ad-1").put("url", "https://ads/1")))
        server.putBaseTemplate("app1", "<html>base</html>")
        // Built by hand with provider "house", matching the ads put on the server.
        val group = StoryGroup(5, true, StoryFormat.CUSTOM, 3, 1, 2, "house")

        // value!! fails the test if the fetch produced no value.
        val ads = ContentRepository.getInstance().fetchMonetizeItems(5, group).value!!.items
        assertEquals(listOf(90L), ads.map { it.id })
        assertEquals(StoryType.AD, ads[0].toStory().entity.type)
        assertEquals("<html>base</html>", ContentRepository.getInstance().fetchBaseTemplate().value)
        // requests[0] is the ads fetch, made before the template fetch.
        assertTrue(server.requests[0].contains("/monetize/v1/app1/items?expand=html&provider=house&page=1&size=50"))
    }

    @Test
    fun failedFetchesReachTheErrorListener() = runBlocking {
        // Nothing is put for widget 6: the server answers 404.
        assertNull(repository(6).fetchStories())
        // The story has no id, so decoding the widget fails.
        server.putWidget("app1", 7, "Broken", listOf(JSONObject().put("handle", "no-id")))
        assertNull(repository(7).fetchStories())

        // In call order: the 404 gives NETWORK_ERROR for widget 6, and the missing id gives
        // REMOTE_DECODE_FAILURE for widget 7.
        assertEquals(listOf(ErrorEvent.Type.NETWORK_ERROR, ErrorEvent.Type.REMOTE_DECODE_FAILURE), failures.map { it.type() })
        assertEquals(listOf(6L, 7L), failures.map { it.id })
        assertEquals(ErrorEvent.Source.WIDGET, failures[0].objectType())
        // A failed fetch stores nothing for its widget.
        assertTrue(repository(6).storedStories().isEmpty())
    }

    @Test
    fun twoThreadsOpeningTheDatabaseFirstGetTheSameOne() {
        // Cleared again so that both threads find no instance and race to create one.
        CytezoDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // Each thread waits at the barrier until both arrive, so their getDatabase calls start
        // together.
        val start = CyclicBarrier(2)
        val opened = ConcurrentLinkedQueue<CytezoDatabase>()
        List(2) { thread { start.await(); opened += CytezoDatabase.getDatabase(RuntimeEnvironment.getApplication()) } }
            .forEach { it.join() }

        // A set of size 1 means both threads got the same database.
        assertEquals(1, opened.toSet().size)
    }
}
