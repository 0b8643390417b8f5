package com.melrorel.campusshield

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.models.InstitutionSettings
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/**
 * Runs the main looper until [done] holds: the app's calls go out on real threads and come back
 * through the main looper, which Robolectric only runs when told to.
 */
fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** What reached the main thread's uncaught-exception handler while [block] ran: on a device, a crash. */
fun crashesDuring(block: () -> Unit): List<Throwable> {
    val thread = Thread.currentThread()
    val handler = thread.uncaughtExceptionHandler
    val crashes = mutableListOf<Throwable>()
    thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes.add(e) }
    try { block() } finally { thread.uncaughtExceptionHandler = handler }
    return crashes
}

/**
 * A device where [user] of institution 28 finished registering: the preferences InstitutionActivity
 * keeps (committed by the caller, who may add more) and the token it sets on the API client.
 */
fun logInOnDevice(user: Backend.User, settings: InstitutionSettings = InstitutionSettings(institutionId = 28,
    institutionName = "Orange State University", tipChat = true, hexColorPrimary = "#c75b12",
    hexColorEmergency = "#b3261e", hexColorHeader = "#ffffff")): SharedPreferences.Editor {
    val app = RuntimeEnvironment.getApplication()
    MelroRelApiService.configureMobileAuthToken(user.token!!)
    return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
        .putString(app.getString(R.string.institution_settings), Store().serializeInstitutionSettings(settings))
        .putInt(app.getString(R.string.institution_id), 28)
        .putBoolean(app.getString(R.string.is_logged_in), true)
        .putInt(app.getString(R.string.user_id), user.id)
        .putString(app.getString(R.string.mobile_auth_token), user.token)
        .putString(app.getString(R.string.email), user.email)
        .putString(app.getString(R.string.phone), user.phone)
        .putString(app.getString(R.string.secure_pin), user.securePin)
        .putString(app.getString(R.string.full_name), "${user.firstName} ${user.lastName}")
}

fun mainScreen(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** What a home tile sends; gives the overlay MainActivity then shows. */
fun featureClick(main: MainActivity, feature: String, label: String = "Label"): Fragment? {
    LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("feature-click")
        .putExtra("feature", feature).putExtra("featureLabel", label)
        .putExtra("message", "Road <b>closed</b>").putExtra("date", "03/05/2024 02:05 PM"))
    idle()
    return main.supportFragmentManager.findFragmentById(R.id.featureOverlay)
}

fun RecyclerView.row(position: Int): View {
    scrollToPosition(position)
    idle()
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** The device's media store, as far as a gallery pick reads it: the picture's path and its bytes. */
class Gallery : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(if (givesPath) picture else null)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(picture), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "image/png"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        private var picture = ""
        private var givesPath = true

        /**
         * A gallery app that answers ACTION_PICK with the picture at [path], and the storage
         * permission; a gallery that doesn't [givesPath] serves the picture's bytes alone.
         */
        fun install(path: String, givesPath: Boolean = true) {
            picture = path
            this.givesPath = givesPath
            val app = RuntimeEnvironment.getApplication()
            Robolectric.setupContentProvider(Gallery::class.java, "media")
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "Pick" } })
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }
}
