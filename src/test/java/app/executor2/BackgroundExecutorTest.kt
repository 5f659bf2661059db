/*
 * Runs one task on BackgroundExecutor and checks that it ran off the calling thread at
 * Thread.MIN_PRIORITY; the latch fails the test if the task has not run within five seconds.
 */
package app.executor2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class BackgroundExecutorTest {
    @Test
    fun runsTaskOffTheCallingThreadAtLowestPriority() {
        val done = CountDownLatch(1)
        var ranOn: Thread? = null
        BackgroundExecutor.execute {
            ranOn = Thread.currentThread()
            done.countDown()
        }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertNotSame(Thread.currentThread(), ranOn)
        assertEquals(Thread.MIN_PRIORITY, ranOn!!.priority)
    }
}
