@file:JvmName("NotificationsFragmentKt")

package com.melrorel.campusshield.main

/**
 * Bundle keys, matching the "param1" and "param2" literals the fragments use.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
