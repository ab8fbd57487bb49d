/*
 * Single-method callback contract that receives a FragmentResult through onFragmentComplete.
 */
package com.renratia.activity.tasks

public interface OnFragmentResultListener {
  public fun onFragmentComplete(result: FragmentResult)
}
