package app.executor2

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

/**
 * A simple wrapper around a singleton ThreadPool Executor to execute tasks in the background.
 */
object BackgroundExecutor {
    private val threadFactory = ThreadFactory { runnable: Runnable ->
        val thread = Thread(runnable)
        // run background tasks at the lowest thread priority
        thread.priority = Thread.MIN_PRIORITY
        thread
    }
    /**
     * A cached pool starts a new thread whenever none is idle, so the number of threads is never
     * capped.
     */
    private val executor = Executors.newCachedThreadPool(threadFactory)
    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
