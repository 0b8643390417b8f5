package com.melrorel.campusshield.webviews

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.melrorel.campusshield.R

/**
 * Shows the terms and conditions, opened from the link in RegistrationActivity's checkbox. The
 * text ships with the app in strings.xml, so nothing is fetched.
 */
class TermsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)
        title = getString(R.string.terms_title)

        findViewById<WebView>(R.id.termsWebView).loadData(getString(R.string.terms_text), "text/plain", "UTF-8")
    }
}
