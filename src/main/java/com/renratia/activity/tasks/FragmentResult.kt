/*
 * The results carry no data; a host tells them apart by type, so each check has its own subclass.
 */
package com.renratia.activity.tasks

/**
 * The outcome a check screen reports to its host through OnFragmentResultListener.
 */
abstract class FragmentResult

class PermissionsComplete : FragmentResult()

class LicenseComplete : FragmentResult()

class ExpansionComplete : FragmentResult()
