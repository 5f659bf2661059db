/*
 * Checks that a saved slide outlives the StoryProgressStore that saved it under
 * ALWAYS_RESUME_STORY_WHERE_STOPPED and is kept per widget: widget 7 answers "page=3" for story 42
 * after saveSlide(42, 3), widget 8 answers null, and RESTART_STORIES_WHEN_OPEN answers "page=1"
 * despite the saved slide.
 */
package app.story

import core.AppHolder
import core.Region
import oa.ResumeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoryProgressStoreTest {
    @Test
    fun resumePageSurvivesNewStoreAndRestartModeStartsAtPageOne() {
        AppHolder.initialize(RuntimeEnvironment.getApplication(), "key", "account-1", Region.EU)
        StoryProgressStore().apply {
            open(7, ResumeMode.ALWAYS_RESUME_STORY_WHERE_STOPPED)
            // With nothing saved yet the parameter is null rather than a page.
            assertNull(getResumePageParam(42))
            saveSlide(42, 3)
        }

        val next = StoryProgressStore()
        next.open(7, ResumeMode.ALWAYS_RESUME_STORY_WHERE_STOPPED)
        assertEquals("page=3", next.getResumePageParam(42))
        // Another widget keeps its own progress.
        next.open(8, null)
        assertNull(next.getResumePageParam(42))

        next.open(7, ResumeMode.RESTART_STORIES_WHEN_OPEN)
        assertEquals("page=1", next.getResumePageParam(42))
    }
}
