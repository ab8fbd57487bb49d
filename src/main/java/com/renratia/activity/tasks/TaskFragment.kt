/*
 * Base for the launch checks. Attaching binds the host as listener and throws at once if it is not
 * one, and detaching clears it, so complete only reaches a host that is still attached.
 */
package com.renratia.activity.tasks

import android.content.Context
import androidx.fragment.app.Fragment

/**
 * A check screen: reports its outcome to the host activity, which must implement
 * OnFragmentResultListener.
 */
abstract class TaskFragment : Fragment() {

    private var mListener: OnFragmentResultListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mListener = context as? OnFragmentResultListener
            ?: throw RuntimeException("$context must implement OnFragmentResultListener")
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Does nothing while the fragment is detached.
     */
    protected fun complete(result: FragmentResult) {
        mListener?.onFragmentComplete(result)
    }
}
