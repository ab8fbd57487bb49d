package com.renratia.tocacamera

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

// Note: instances are not single-usage, they can be reused but they shouldn't be reused after
// being cancelled
class TocaCameraCoroutineScope : CoroutineScope {
	// Default to Main context.
	override val coroutineContext: CoroutineContext
    /**
     * Each call creates a new SupervisorJob rather than returning the one in coroutineContext.
     */
    private fun getJob() = SupervisorJob()

    init {
		coroutineContext = getJob() + Dispatchers.Main
	}

    fun cancel() {
        // Cancels a freshly created job, not the scope's own; the scope job itself stays active,
        // so launches still work afterwards.
        getJob().cancel()
        // cancelChildren cancels the coroutines launched in this scope
        coroutineContext.cancelChildren()
    }

    companion object {
        val TAG: String = TocaCameraCoroutineScope::class.java.simpleName
    }
}
