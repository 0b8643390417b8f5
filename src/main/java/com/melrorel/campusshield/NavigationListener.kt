/*
 * Turns a bottom-navigation tap into a fresh page fragment and swaps it into MainActivity's page
 * container. A new instance is built on every selection, so a page keeps no state from its earlier
 * visit.
 */
package com.melrorel.campusshield

import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melrorel.campusshield.main.ChatFragment
import com.melrorel.campusshield.main.HomeFragment
import com.melrorel.campusshield.main.MoreFragment
import com.melrorel.campusshield.main.NotificationsFragment
import com.melrorel.campusshield.main.ProfileFragment

/**
 * Switches the main page between the bottom navigation's tabs. The page shown is kept in
 * currentPrimaryFragment, so that MainActivity.onResume shows the same page again.
 */
class NavigationListener(private val mainActivity: MainActivity) :
    BottomNavigationView.OnNavigationItemSelectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // An unknown item id returns false before anything is recorded or replaced, so the bar
        // does not mark that item as selected.
        val fragment: Fragment = when (item.itemId) {
            R.id.navigation_home -> HomeFragment()
            R.id.navigation_notifications -> NotificationsFragment()
            R.id.navigation_chat -> ChatFragment()
            R.id.navigation_profile -> ProfileFragment()
            R.id.navigation_more -> MoreFragment()
            else -> return false
        }
        // Set before the transaction because commit only schedules the replace, so the activity
        // already holds the new page.
        mainActivity.currentPrimaryFragment = fragment
        mainActivity.supportFragmentManager.beginTransaction().apply {
            replace(R.id.pageFragment, fragment)
            commit()
        }
        return true
    }
}
