package com.melrorel.campusshield.accessories

/**
 * Private to this file, so other files cannot refer to them.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
