/*
 * Wraps a failure message as one kind of FragmentResult.
 */
package com.renratia.activity.tasks

/**
 * Being a data class, two instances are equal when their msg matches.
 */
public data class Error (val msg: String) : FragmentResult()
