/*
 * Supplies a main-thread coroutine scope that an androidx lifecycle cancels itself. Once this
 * object is registered as an observer, ON_DESTROY calls onDestroy, which cancels the shared
 * supervisor job and every coroutine under it.
 */
package com.renratia.concurrency

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.renratia.Logging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

class LifecycleScope : CoroutineScope, LifecycleObserver {
    companion object {
        @JvmStatic
        private val TAG = LifecycleScope::class.java.simpleName
    }

    /**
     * A supervisor job lets one child fail without cancelling the rest.
     */
    private val job: Job = SupervisorJob()

    override val coroutineContext: CoroutineContext = job + Dispatchers.Main

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        Logging.log(TAG, "onDestroy() -> Cancelling job for scope")
        // The job is never recreated, so this scope is unusable after destroy.
        job.cancel()
    }
}
