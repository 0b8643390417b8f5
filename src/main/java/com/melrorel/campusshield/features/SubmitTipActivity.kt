/*
 * Collects a tip message, a category, an anonymity choice and optional photo or video attachments,
 * then hands them to TipService to send. Attachments arrive from the camera or a media picker
 * through onActivityResult, which makes a thumbnail and adds an Attachment to the list shown in a
 * horizontal RecyclerView. On submit, any attachments are first uploaded as multipart parts, and
 * the attachmentIds string that comes back is passed to TipService along with the message. The
 * service's outcome comes back as a local "tip-response" broadcast, which this screen receives
 * only between onResume and onPause and shows in a dialog that cannot be cancelled.
 * currentPhotoPath and tempPhotoUri are kept in the saved instance state, so a camera result can
 * still be handled if the activity is recreated.
 */
package com.melrorel.campusshield.features

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.correctImageOrientations
import com.melrorel.campusshield.helpers.getFilePathFromContentUri
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.models.Attachment
import com.melrorel.campusshield.services.TipService
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import okio.Okio

/**
 * All screen state lives in these fields. The attachments list is shared by the adapter, the
 * submit handler and the result handlers, so every add to it is followed by notifyDataSetChanged.
 */
class SubmitTipActivity : Activity() {

    /**
     * Absolute path of the latest file made by createImageFile. Because it is lateinit, reading it
     * before a file has been created or restored throws, which is why onSaveInstanceState checks
     * isInitialized first.
     */
    lateinit var currentPhotoPath: String
    /**
     * Defaults used when the launching intent has no extras; getInt also gives 0 when the key is
     * missing.
     */
    var categoryId = 0
    var categoryName = "Other"
    /**
     * Filled from the upload response and sent unchanged to TipService. It stays empty when
     * nothing was attached.
     */
    var attachmentIds = ""
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: GridLayoutManager
    private lateinit var recyclerView: RecyclerView
    /**
     * Content URI handed to the camera as EXTRA_OUTPUT. handleImage falls back to it when the
     * result intent carries no data URI.
     */
    private var tempPhotoUri: Uri? = null
    val apiService = MelroRelApiService.getMelroRelApi()
    /**
     * Multipart parts for the upload, rebuilt from attachments on each submit attempt.
     */
    var parts: MutableList<MultipartBody.Part> = ArrayList()
    /**
     * The adapter is given this same list object, so items added here show up once
     * notifyDataSetChanged runs.
     */
    var attachments: MutableList<Attachment> = ArrayList()
    private var tipTitle = "Submit Tip"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_submit_tip)
        // The camera may outlive this screen; the photo's file and uri come back with its state.
        savedInstanceState?.getString("currentPhotoPath")?.let { currentPhotoPath = it }
        tempPhotoUri = savedInstanceState?.getParcelable("tempPhotoUri")
        // mainColor must be a string that Color.parseColor accepts, such as "#RRGGBB"; otherwise
        // every parse in this method throws IllegalArgumentException.
        val mainColor = AppColors(this).appColorPrimary

        findViewById<ConstraintLayout>(R.id.headerSubmitTip).setBackgroundColor(Color.parseColor(mainColor))
        findViewById<Button>(R.id.tipCamera).setTextColor(Color.parseColor(mainColor))
        findViewById<RecyclerView>(R.id.thumbRecyclerView).setBackgroundColor(Color.parseColor(mainColor).getOffsetGrey())
        // Tint lists need API 21 or later; older devices keep the default tints on the checkbox
        // and message field.
        if (Build.VERSION.SDK_INT >= 21) {
            findViewById<CheckBox>(R.id.checkBoxAnonymous).buttonTintList = ColorStateList.valueOf(Color.parseColor(mainColor))
            findViewById<EditText>(R.id.tipMessage).backgroundTintList = ColorStateList.valueOf(Color.parseColor(mainColor))
        }

        val extras = intent.extras
        if (extras != null) {
            categoryId = extras.getInt("categoryId")
            // getString returns null for a missing key, so the fallbacks keep both labels
            // non-null.
            categoryName = extras.getString("categoryName") ?: "Other"
            tipTitle = extras.getString("tipTitle") ?: this.tipTitle
        }
        findViewById<TextView>(R.id.labelCategoryName).text = categoryName
        findViewById<TextView>(R.id.submitTipLabel).text = tipTitle

        // With a span count of 1 and HORIZONTAL orientation, the thumbnails sit side by side in a
        // single scrolling row.
        viewManager = GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false)
        viewAdapter = TipAttachmentAdapter(attachments)

        recyclerView = findViewById<RecyclerView>(R.id.thumbRecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        // MULTIPLY tints the button's existing background drawable with the main color instead of
        // replacing it.
        findViewById<Button>(R.id.tipSubmit).background.setColorFilter(Color.parseColor(mainColor), PorterDuff.Mode.MULTIPLY)
        findViewById<Button>(R.id.tipSubmit).setTextColor(Color.WHITE)
        findViewById<Button>(R.id.tipSubmit).setOnClickListener {
            // Disabled at once so repeated taps cannot start a second submission. It is re-enabled
            // only when the message is empty or the upload yields no ids; on the success path it
            // stays disabled.
            findViewById<Button>(R.id.tipSubmit).isEnabled = false
            // Only an exactly empty message is rejected, so a message of only spaces passes.
            if (findViewById<EditText>(R.id.tipMessage).text.toString() == "") {
                showSnackBar("Please enter a message in order to submit tip.")
                findViewById<Button>(R.id.tipSubmit).isEnabled = true
            } else {
                //Upload Attachments
                if (attachments.size > 0) {
                    // Rebuild the parts on every attempt so a retry does not upload files twice
                    parts.clear()
                    for (a in attachments) {
                        // Every attachment is sent under the same form field name, "attachments".
                        parts.add(prepareFilePart("attachments", a.uri))
                    }
                    // Runs on the main dispatcher so the button and submitTip are touched on the
                    // UI thread after await suspends for the network call.
                    GlobalScope.launch(Dispatchers.Main) {
                        val apiResultHandler = ApiResultHandler()
                        val uploadResponse = apiResultHandler.safeApiCall(
                            call = {
                                val attachmentType = MultipartBody.Part.createFormData("attachmentType", "Tip")
                                apiService.uploadFilesAsync(parts, attachmentType).await()
                            }, errorMessage = "Could not submit attachments"
                        )
                        println(uploadResponse)
                        // A null response or blank ids counts as a failure: the button is
                        // re-enabled and submitTip is not called.
                        if (uploadResponse?.attachmentIds.isNullOrBlank()) {
                            findViewById<Button>(R.id.tipSubmit).isEnabled = true
                        } else {
                            attachmentIds = uploadResponse?.attachmentIds ?: ""
                            submitTip()
                        }
                    }
                } else {
                    // With no attachments, attachmentIds keeps its current value, which starts
                    // empty.
                    submitTip()
                }
            }
        }

        findViewById<Button>(R.id.tipCamera).setOnClickListener {
            // Each of the three choices leads to its own capture or pick method; each of those
            // checks permissions before launching.
            AlertDialog.Builder(this)
                .setTitle("Attach Photo or Video")
                .setPositiveButton("New Photo") { _, _ -> dispatchTakePictureIntent() }
                .setNegativeButton("New Video") { _, _ -> dispatchTakeVideoIntent() }
                .setNeutralButton("Saved Photo/Video") { _, _ -> pickMedia() }
                .create()
                .show()
        }

        findViewById<TextView>(R.id.exitTip).setOnClickListener {
            finish()
        }

    }

    override fun onResume() {
        super.onResume()
        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // Registering here and unregistering in onPause means responses are delivered only while
        // this screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
            IntentFilter("tip-response")
        )
        val institutionLogo = sharedPref.getString(getString(R.string.institution_logo_url),"")
        // The header logo is loaded only when a non-blank URL has been stored.
        if (!institutionLogo.isNullOrBlank()) {
            Picasso.get().load(institutionLogo).into(findViewById<ImageView>(R.id.submitTipHeaderLogo))
        }
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }

    /**
     * A non-blank sessionId means success; a missing or blank one shows the connection-failure
     * title. Both dialogs can be dismissed only through Continue, and neither closes the activity.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Get extra data included in the Intent
            val sessionId = intent.getStringExtra("sessionId")
            if (!sessionId.isNullOrBlank()) {
                val dialogBuilder = AlertDialog.Builder(this@SubmitTipActivity)
                val alertDialog = dialogBuilder.setTitle("Tip Submitted Successfully").setPositiveButton("Continue") { _, _ ->
                }.create()
                alertDialog.setCancelable(false)
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.show()
            } else {
                val dialogBuilder = AlertDialog.Builder(this@SubmitTipActivity)
                val alertDialog = dialogBuilder.setTitle("Connection could not be established. If this is an emergency, contact 9-1-1.").setPositiveButton("Continue") {
                        _, _ ->
                }.create()
                alertDialog.setCancelable(false)
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.show()
            }
        }
    }

    /**
     * All fields are read when this is called, the service does the sending, and the result comes
     * back through mMessageReceiver.
     */
    fun submitTip() {
        val i = Intent(this, TipService::class.java)
        i.putExtra("message", findViewById<EditText>(R.id.tipMessage).text.toString())
        i.putExtra("anonymous", findViewById<CheckBox>(R.id.checkBoxAnonymous).isChecked)
        i.putExtra("categoryName", categoryName)
        i.putExtra("categoryId", categoryId)
        i.putExtra("attachmentIds", attachmentIds)
        startService(i)
    }

    fun pickMedia() {
        // Without storage permission, it asks with code 11116; onRequestPermissionsResult calls
        // pickMedia again once permission is granted.
        if (!isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 11116)
        } else {
            AlertDialog.Builder(this)
                .setTitle("Media Type")
                .setPositiveButton("Photo") { _, _ -> launchMediaPicker(false) }
                .setNeutralButton("Video") { _, _ -> launchMediaPicker(true) }
                .create()
                .show()
        }
    }

    private fun launchMediaPicker(video: Boolean) {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = if (video) "video/*" else "image/*"
        // The picker starts only if some activity can handle the intent; otherwise the tap does
        // nothing.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_PICK)
        }
    }

    fun dispatchTakePictureIntent() {
        // A denied camera permission leads to a request with code 11114, which calls this method
        // again once granted.
        if (!isPermissionGranted(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 11114)
        } else {
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
                // Ensure that there's a camera activity to handle the intent
                takePictureIntent.resolveActivity(packageManager)?.also {
                    // If the file cannot be created, the IOException becomes null and the camera
                    // is not launched.
                    val photoFile: File? = try {
                        createImageFile()
                    } catch (ex: IOException) {
                        null
                    }
                    // Continue only if the File was successfully created
                    photoFile?.also {
                        val photoURI = FileProvider.getUriForFile(
                            this, getString(R.string.file_authority), it)
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        // Kept so handleImage has a URI if the camera returns no data intent.
                        tempPhotoUri = photoURI
                        // The grant flags let the camera app write the photo into this app's
                        // FileProvider URI.
                        takePictureIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                    }
                }
            }
        }
    }

    fun dispatchTakeVideoIntent() {
        // Video needs both camera and storage permission. No EXTRA_OUTPUT is set, so the camera
        // app picks where the video goes and returns its URI in data.
        if (isPermissionGranted(this, Manifest.permission.CAMERA) && isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent(MediaStore.ACTION_VIDEO_CAPTURE).also { takeVideoIntent ->
                takeVideoIntent.resolveActivity(packageManager)?.also {
                    startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE)
                }
            }
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE), 11115)
        }
    }

    /**
     * These request codes tell onActivityResult which flow a result belongs to.
     */
    val REQUEST_IMAGE_CAPTURE = 1775
    val REQUEST_VIDEO_CAPTURE = 1776
    val REQUEST_PICK = 1777

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        println("Got Something")
        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                handleImage(data, true)
            } else if (requestCode == REQUEST_VIDEO_CAPTURE) {
                handleVideo(data)
            } else if (requestCode == REQUEST_PICK) {
                val uri = data?.data.toString()
                if (uri.contains("image")) {
                    handleImage(data, false)
                } else if (uri.contains("video")) {
                    handleVideo(data)
                }
            }
        }
    }

    /**
     * Turns the result into a file URI where it can, decodes a bitmap, scales it and adds an image
     * attachment.
     */
    private fun handleImage(data: Intent?, isNew: Boolean) {

        var isCalledMethodTakePicture = false
        var thumbnail: Bitmap
        var uri: Uri?

        if (data == null) {
            println(currentPhotoPath)
            uri = File(currentPhotoPath).toUri()
            isCalledMethodTakePicture = true
        } else {
            // The tempPhotoUri fallback is a FileProvider content URI, so it goes through the copy
            // step below.
            uri = data.data ?: tempPhotoUri
        }

        if (uri == null) {
            return
        }

        // For picked images, a real file path from the media store replaces the content URI when
        // one is found.
        if (!isNew) {
            //Get new form from content provider; without a path the content uri is copied below
            val filePath = getFilePathFromContentUri(uri, contentResolver)
            if (filePath != null) uri = File(filePath).toUri()

        }
        // Any remaining content URI is copied into a new file so the attachment has a file path,
        // which prepareFilePart needs. createImageFile also overwrites currentPhotoPath here.
        if(uri?.scheme == ContentResolver.SCHEME_CONTENT){
            val imageFile = try { createImageFile() } catch (e: IOException) { null }
            // If the file can't be made or the copy fails, uri stays a content URI and is still
            // used below.
            val savedFile = if (imageFile != null) saveContentToFile(uri,imageFile) else null
            if(savedFile != null){
                uri = savedFile.toUri()
            }
        }
        if (uri == null) {
            return
        }
        // If decoding fails, nothing is attached and no message is shown.
        try {
            thumbnail = MediaStore.Images.Media.getBitmap(contentResolver, uri)
            println(thumbnail)

            if (isCalledMethodTakePicture) {

                thumbnail = correctImageOrientations(currentPhotoPath, thumbnail)

            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }
        // Scaled to a fixed 175 by 200 with no filtering, so the aspect ratio is not kept.
        val finalThumbnail = Bitmap.createScaledBitmap(thumbnail, 175, 200, false)

        // The uri stored here is what prepareFilePart later reads from at upload time.
        attachments.add(Attachment("image", finalThumbnail, uri))
        viewAdapter.notifyDataSetChanged()

    }

    private fun handleVideo(data: Intent?) {
        // A video result with no data intent is dropped.
        if (data == null) {
            return
        }
        println("handle video")
        val contentURI = data.data
        if (contentURI != null) {
            println(contentURI)

            // A video the media store gives no path for is not attached.
            val filePath = getFilePathFromContentUri(contentURI, contentResolver) ?: return
            val uri = File(filePath).toUri()

            // The thumbnail is made from the file path at MICRO_KIND size.
            val finalThumbnail = ThumbnailUtils.createVideoThumbnail(uri.path, MediaStore.Images.Thumbnails.MICRO_KIND)

            attachments.add(Attachment("video", finalThumbnail, uri))
            viewAdapter.notifyDataSetChanged()

        }

    }

    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds a unique part between the prefix and ".jpg", so two files made in
        // the same second do not clash. A null storageDir makes it use the system temp directory.
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir
        ).apply {
            // Recording the path is a side effect every caller relies on, both for the camera flow
            // and for content copies.
            currentPhotoPath = absolutePath
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Skipped when no file has been created yet, because reading the uninitialized lateinit
        // would throw.
        if (::currentPhotoPath.isInitialized) outState.putString("currentPhotoPath", currentPhotoPath)
        outState.putParcelable("tempPhotoUri", tempPhotoUri)
    }

    fun showSnackBar(message: String) {
        // Anchored to the scroll view; the action has no listener, so tapping it only dismisses
        // the bar.
        Snackbar.make(findViewById<ScrollView>(R.id.tipView), message, Snackbar.LENGTH_LONG)
            .setAction("Action", null).show()
    }

    /**
     * When each request code is granted, the action that asked for it is retried. When it is
     * denied and no rationale can be shown, a snackbar points the user to the app settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            11114 -> {
                if (isPermissionGranted(this, Manifest.permission.CAMERA)) {
                    dispatchTakePictureIntent()
                } else {
                    if (isUserCheckNeverAskAgain(Manifest.permission.CAMERA)) {
                        showSnackBar("Please enable camera permissions in app settings in order to use take photo or video.")
                    }
                }
            }
            11115 -> {
                if (isPermissionGranted(this, Manifest.permission.CAMERA) && isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && requestCode == 11115) {
                    dispatchTakeVideoIntent()
                } else {
                    if (isUserCheckNeverAskAgain(Manifest.permission.CAMERA) || isUserCheckNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showSnackBar("Please enable camera and external storage permissions in app settings in order to use take photo or video.")
                    }
                }
            }
            11116 -> {
                if (isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    pickMedia()
                } else {
                    if (isUserCheckNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showSnackBar("Please enable external storage permission in app settings in order to attach an existing photo or video.")
                        return
                    }
                }
            }
        }
    }

    private fun isUserCheckNeverAskAgain(permission: String): Boolean {
        // After a denial, a false rationale flag means the system will not prompt again, so this
        // returns true.
        return !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
    }

    /**
     * Streams the content behind uri into file with Okio; use closes both buffers. Returns the
     * file on success, or null after a failed open or copy.
     */
    private fun saveContentToFile(uri:Uri, file:File):File?{
        try {
            val input = Okio.buffer(Okio.source(contentResolver.openInputStream(uri)))
            val output = Okio.buffer(Okio.sink(file))

            run {
                input.use { output.use { it.writeAll(input) } }
                return file
            }

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null

    }

    /**
     * Reads the file at the URI's path, so it expects the file URIs that handleImage and
     * handleVideo store.
     */
    fun prepareFilePart(partName: String, fileUri: Uri): MultipartBody.Part {
        val file = File(fileUri.getPath()!!)

        // For file URIs getType can return null, and the string "unknown" is then passed to
        // MediaType.parse.
        val mimeType = contentResolver.getType(fileUri);

        // create RequestBody instance from file
        val requestFile = RequestBody.create(MediaType.parse(mimeType ?: "unknown"), file)

        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile)
    }

}
