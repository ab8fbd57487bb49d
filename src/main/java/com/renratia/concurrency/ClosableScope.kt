/*
 * Provides a coroutine scope on the main dispatcher whose coroutines share one supervisor job. The
 * owner must call onDestroy by hand to cancel that job.
 */
package com.renratia.concurrency

import com.renratia.Logging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * Copy of LifecycleScope but not tied to androidx.lifecycle.*
 */
class ClosableScope : CoroutineScope {
    companion object {
        @JvmStatic
        private val TAG = ClosableScope::class.java.simpleName
    }

    /**
     * With a supervisor job, a failing child does not cancel its siblings or the scope.
     */
    private val job: Job = SupervisorJob()

    override val coroutineContext: CoroutineContext = job + Dispatchers.Main

    fun onDestroy() {
        Logging.log(TAG, "onDestroy() -> Cancelling job for scope")
        // Cancelling is final: coroutines launched here afterwards are cancelled at once.
        job.cancel()
    }
}
