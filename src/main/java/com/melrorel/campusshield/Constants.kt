/*
 * Build-time constants for a white-labeled app: its name, store links, API base URL, server path
 * prefixes, institution filter, colors and notification channel id.
 */
package com.melrorel.campusshield

//Set bools to true or false as needed
const val IS_WHITE_LABEL = true

//Values used for white labeled Application
const val APP_NAME =  "Orange Shield"
const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.osusafe"
const val APP_STORE_URL = "https://apps.apple.com/us/app/orange-shield/id986245327?ls=1"
const val BASE_URL = "https://api.campusdesk.example"
/**
 * App appends a settings logo path to BASE_URL plus this prefix to build the stored logo URL.
 */
const val PATH_TO_HEADER_LOGO = "/user_content/logos/"
const val PATH_TO_PROFILE_PIC = "/user_content/profiles/"
const val PATH_TO_RESOURCES = "/user_content/resources/"
const val INSTITUTION_TYPE = "organization"
const val INSTITUTION_IDS = "28"
const val APP_COLOR_PRIMARY = "#ff9900"
const val APP_COLOR_EMERGENCY = "#ff4900"
const val PRIMARY_NOTIFICATION_CHANNEL_ID = "primary_notification_channel"
