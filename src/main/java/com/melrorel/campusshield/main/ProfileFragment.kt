/*
 * Shows the user's stored profile and lets them replace the profile picture with a new camera
 * photo or a saved image. onAttach reads the values from shared preferences, and onCreateView then
 * draws them. When no mobile auth token is stored, onCreateView hides the contact, notification
 * and picture-editing controls. Each picture request checks its permission first;
 * onRequestPermissionsResult starts the request again once the permission is granted.
 * onActivityResult hands the result to handleImage, which turns it into a local file, uploads it
 * as a multipart part and, when the server returns a path, shows and stores the new picture URL.
 * currentPhotoPath and tempPhotoUri carry the camera's target file across the camera round trip
 * and through saved state.
 */
package com.melrorel.campusshield.main

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.getFilePathFromContentUri
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.helpers.showSnackBar
import com.melrorel.campusshield.registration.NotificationListsActivity
import com.melrorel.campusshield.registration.SafetyContactsActivity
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
 * The host activity must implement OnFragmentInteractionListener, and shared preferences hold
 * every value this screen displays.
 */
class ProfileFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Holds an empty string when no picture is stored, and a blank value leaves the layout's
     * placeholder in place.
     */
    private var profilePictureUrl: String? = null
    /**
     * onAttach reads each of these with an empty default, so a missing key shows empty text; these
     * labels stay only when the lookup returns null.
     */
    private var name = "Name"
    private var phone = "Phone"
    private var email = "Email"
    private var securePin = "Secure Pin"
    /**
     * A blank or missing token hides the features that need a signed-in user, in onCreateView.
     */
    private var mobileAuthToken: String? = null
    private val apiService = MelroRelApiService.Factory.getMelroRelApi()

    /**
     * onActivityResult uses these codes to tell camera results from picker results; the permission
     * requests use the separate codes 11119 and 11120.
     */
    val REQUEST_IMAGE_CAPTURE = 1778
    val REQUEST_PICK = 1779


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
        // The camera may outlive this fragment; the photo's file and uri come back with its state.
        savedInstanceState?.getString("currentPhotoPath")?.let { currentPhotoPath = it }
        // Stays null when there is no saved state or no camera request was in flight.
        tempPhotoUri = savedInstanceState?.getParcelable("tempPhotoUri")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Reading a lateinit property before it is set throws, so the path is saved only after
        // createImageFile has run.
        if (::currentPhotoPath.isInitialized) outState.putString("currentPhotoPath", currentPhotoPath)
        outState.putParcelable("tempPhotoUri", tempPhotoUri)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_profile, container, false)

        context?.let {
            val appColorPrimary = AppColors(it).appColorPrimary
            val background: ConstraintLayout = view.findViewById(R.id.profileBackground)
            // Color.parseColor throws IllegalArgumentException when the stored primary color
            // string can't be parsed.
            background.setBackgroundColor(Color.parseColor(appColorPrimary).getOffsetGrey())
            view.findViewById<TextView>(R.id.placeholderProfilePic).setTextColor(Color.parseColor(appColorPrimary))
        }

        val editProfilePic: Button = view.findViewById(R.id.buttonEditProfilePic)
        editProfilePic.setOnClickListener {
            // Each choice starts a permission-gated flow whose result comes back through
            // onActivityResult.
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Attach a Profile Picture")
            builder.setPositiveButton("New Photo") { dialog,
                                                     which -> dispatchTakePictureIntent() }
            builder.setNeutralButton("Saved Photo"){ dialog,
                                                     which -> pickMedia() }
            val changePhotoAlert = builder.create()
            changePhotoAlert.show()
        }

        val viewContactsButton: Button = view.findViewById(R.id.buttonViewContacts)
        viewContactsButton.setOnClickListener {
            val intent = Intent(context, SafetyContactsActivity::class.java)
            startActivity(intent)
        }

        val viewNotificationsPrefsButton: Button = view.findViewById(R.id.buttonViewNotificationPrefs)
        viewNotificationsPrefsButton.setOnClickListener {
            val intent = Intent(context, NotificationListsActivity::class.java)
            startActivity(intent)
        }

        // The image loads only for a stored non-blank URL; otherwise the placeholder text stays
        // visible.
        if (!profilePictureUrl.isNullOrBlank()) {
            val pic: ImageView = view.findViewById(R.id.profilePic)
            val placeholder: TextView = view.findViewById(R.id.placeholderProfilePic)
            setUIProfilePic(pic, placeholder)

        }
        // onAttach runs before onCreateView, so these labels show the values just read from
        // preferences.
        view.findViewById<TextView>(R.id.profileName).text = "Full Name: $name"
        view.findViewById<TextView>(R.id.profileNumber).text = "Phone: $phone"
        view.findViewById<TextView>(R.id.profileEmail).text = "Email: $email"
        view.findViewById<TextView>(R.id.profilePin).text = "Secure Pin: $securePin"

        // Without a mobile auth token, hide the features that need a signed-in user
        if (mobileAuthToken.isNullOrBlank()) {
            val notificationPrefsConstraintLayout: ConstraintLayout =
                view.findViewById(R.id.notificationPrefsBlock)
            notificationPrefsConstraintLayout.visibility = View.GONE

            val safetyContactConstraintLayout: ConstraintLayout =
                view.findViewById(R.id.safetyContactBlock)
            safetyContactConstraintLayout.visibility = View.GONE

            val buttonEditProfilePic: Button =
                view.findViewById(R.id.buttonEditProfilePic)
            buttonEditProfilePic.visibility = View.GONE
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The values are read again on every attach, so a picture URL stored after an upload shows
        // up on the next attach.
        val sharedPrefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        profilePictureUrl = sharedPrefs.getString(getString(R.string.profile_pic_url), "")
        name = sharedPrefs.getString(getString(R.string.full_name), "")?: name
        val rawPhone = sharedPrefs.getString(getString(R.string.phone), "") ?: phone
        // formatNumber with a country code needs API 21, and a null result falls back to the raw
        // digits; for example, "5551234567" with country "US" becomes "(555) 123-4567".
        phone = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            PhoneNumberUtils.formatNumber(rawPhone,
                Locale.getDefault().country
            ) else PhoneNumberUtils.formatNumber(rawPhone)) ?: rawPhone
        email = sharedPrefs.getString(getString(R.string.email), "")?: email
        securePin = sharedPrefs.getString(getString(R.string.secure_pin), "")?: securePin
        mobileAuthToken = sharedPrefs?.getString(getString(R.string.mobile_auth_token), "")

        // When the host does not implement the interface, the exception makes attaching fail.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
    }

    /** Selects an existing image from external storage and returns into app if user
     * has granted the storage permission; otherwise requests it
     */
    internal fun pickMedia() {
        // Nothing happens when the fragment has no context, for example after it has been
        // detached.
        context?.let {
            if (!isPermissionGranted(
                    it,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                // onRequestPermissionsResult matches this code and calls pickMedia again once the
                // permission is granted.
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    11120
                )
            } else {
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                    // Ensure that there's a media activity to handle the intent.
                    type = "image/*"
                    // When no app can handle the picker intent, resolveActivity returns null and
                    // nothing starts.
                    resolveActivity(it.packageManager)?.also {
                        startActivityForResult(this, REQUEST_PICK)
                    }
                }
            }
        }
    }

    /**
     * Picasso loads the URL asynchronously, sized to fit inside the view. The placeholder's text
     * is cleared and its background turned black so it sits behind the image.
     */
    internal fun setUIProfilePic(pic: ImageView,
                                 placeholder: TextView
    ) {
        val requestCreator = Picasso.get().load(profilePictureUrl)
        requestCreator.fit().centerInside().into(pic)
        pic.visibility = View.VISIBLE
        placeholder.text = ""
        placeholder.setBackgroundColor(Color.BLACK)
    }

    /**
     * Set by createImageFile, and read by handleImage when the camera returns no result intent.
     */
    lateinit var currentPhotoPath: String
    private var tempPhotoUri: Uri? = null
    /**
     * The camera flow mirrors pickMedia: with no permission it asks for it under code 11119, and
     * with the permission it starts the capture.
     */
    internal fun dispatchTakePictureIntent() {
        // create intent
        context?.let {
            if (!isPermissionGranted(
                    it,
                    Manifest.permission.CAMERA)
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.CAMERA),
                    11119
                )
            } else {
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    // Ensure that there's a camera activity to handle the intent
                    // create the File where the photo should go
                    resolveActivity(it.packageManager)?.also {
                        // When the file can't be created, photoFile is null and the camera is
                        // never started.
                        val photoFile: File? = try {
                            createImageFile()
                        } catch (ex: IOException) {
                            // Error occurred while creating the File
                            null
                        }
                        // Continue only if the File was successfully created
                        photoFile?.also {
                            // getUriForFile throws IllegalArgumentException when the file lies
                            // outside the paths configured for this authority.
                            val photoURI: Uri = FileProvider.getUriForFile(
                                context!!,
                                getString(R.string.file_authority),
                                it
                            )
                            putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                            // Kept because some camera apps return a result intent with no data
                            // uri; handleImage then falls back to this value.
                            tempPhotoUri = photoURI
                            startActivityForResult(this, REQUEST_IMAGE_CAPTURE)
                        }
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // getExternalFilesDir may return null, and createTempFile then falls back to the system
        // temp directory.
        val storageDir: File? = context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile inserts random digits between the "JPEG_<timestamp>_" prefix and ".jpg",
        // so two files made in the same second still differ.
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir
        ).apply {
            // Remember the path for when the camera returns no data
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Treats the uri's path as a local file path, so the uri is expected to use the file scheme.
     * The MIME type comes from the content resolver; when that is null, okhttp's MediaType.parse
     * receives "unknown", which has no slash, so it returns null and the part carries no content
     * type.
     */
    private fun prepareFilePart(partName: String, fileUri: Uri): MultipartBody.Part {
        // get the actual file from the uri's path
        val file = File(fileUri.path!!)
        // create RequestBody instance from file
        val requestFile: okhttp3.RequestBody =
            RequestBody.create(MediaType.parse(context!!.contentResolver.getType(fileUri) ?: "unknown"), file)

        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(partName, file.name, requestFile)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // A granted permission starts the original action again. A denial with "never ask again"
        // checked shows a snackbar, and any other denial does nothing, so the user can tap again.
        when (requestCode) {
            // if user accepts permission, retry the action that asked for it
            11119 -> {
                if (isPermissionGranted(context!!, Manifest.permission.CAMERA))
                    dispatchTakePictureIntent()
                else if(isUserCheckNeverAskAgain(Manifest.permission.CAMERA))
                    showSnackBar("Please enable camera permission in app settings in order to use take photo or video.", view!!)
            }
            11120 -> {
                if (isPermissionGranted(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    pickMedia()
                else if(isUserCheckNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    showSnackBar("Please enable external storage permission in app settings in order to attach an existing photo or video.", view!!)
            }
            else -> {
                // Ignore all other requests.
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored, so a photo file created for a cancelled capture
        // stays on disk.
        if (resultCode == Activity.RESULT_OK) {
            // run some code according to which activity return received
            when (requestCode) {
                REQUEST_IMAGE_CAPTURE -> {
                    handleImage(data, true)
                }
                REQUEST_PICK -> {
                    // only handle picked images
                    if(data?.data.toString().contains("image"))
                       handleImage(data, false)
                }
            }
        }
    }

    /**
     * Fallbacks run in order: no result intent means the camera wrote to EXTRA_OUTPUT, so the path
     * kept by createImageFile is used; an intent without a uri falls back to the FileProvider uri
     * kept in tempPhotoUri. A picked item whose path the media store doesn't give is copied like a
     * content uri.
     */
    private fun handleImage(data: Intent?, fromCamera: Boolean) {
        var imageUri = data?.data
        if (data == null) {
            System.out.println(currentPhotoPath)
            imageUri = Uri.fromFile(File(currentPhotoPath))
        }
        else if (imageUri == null)
            imageUri = tempPhotoUri
        if (imageUri != null ) {
            if(!fromCamera){
                // For picked items, a resolved file path turns the uri into a file uri; otherwise
                // the content uri is kept for the copy step below.
                getFilePathFromContentUri(imageUri, context!!.contentResolver)?.let { filePath ->
                    var file = File(filePath)
                    imageUri = Uri.fromFile(file)
                }
            }
            try {
                // Content uris, including the camera's FileProvider uri, are copied into a new
                // temp file. createImageFile also moves currentPhotoPath to point at that copy.
                if (imageUri?.scheme == "content") {
                    var file = saveContentToFile(imageUri!!,
                        createImageFile()
                    )
                    // A null result means the copy failed, and the content uri is kept as it is.
                    if (file != null)
                        imageUri = Uri.fromFile(file)
                }
                imageUri?.let {
                    val filePart = prepareFilePart("profilePic", it)
                    // Runs on the main dispatcher, and await suspends until the upload call
                    // completes without blocking the UI.
                    GlobalScope.launch(Dispatchers.Main) {
                        val apiResultHandler = ApiResultHandler()
                        val response = apiResultHandler.safeApiCall(
                            call = { apiService.uploadProfilePicAsync(filePart).await() },
                            errorMessage = "Error Gathering Institution Features"
                        )
                        val path = response?.profilePath
                        System.out.println(path)
                        // The user may have left this screen while the upload ran.
                        val context = context ?: return@launch
                        //save new profile pic url
                        val sharedPrefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                        // Only a non-blank returned path changes the picture; a null response or a
                        // blank path leaves the UI and preferences unchanged.
                        if (response?.profilePath != null && !response.profilePath.isNullOrBlank()) {
                            val newProfilePictureUrl =
                                "https://uploads.backend.example/user_content/profiles/${response.profilePath}"
                            //update ui
                            profilePictureUrl = newProfilePictureUrl
                            // view is null once the fragment's view has been destroyed; the URL is
                            // still persisted in that case.
                            view?.let {
                                val updatedPic = it.findViewById<ImageView>(R.id.profilePic)
                                val updatedPlaceholder =
                                    it.findViewById<TextView>(R.id.placeholderProfilePic)
                                setUIProfilePic(updatedPic, updatedPlaceholder)
                            }
                            //persist
                            with(sharedPrefs.edit()) {
                                putString(getString(R.string.profile_pic_url), newProfilePictureUrl)
                                // apply writes the value asynchronously, and the next onAttach
                                // reads it back as profilePictureUrl.
                                apply()
                            }
                        }
                    }
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Copies the uri's bytes into file and returns it, or returns null on FileNotFoundException or
     * IOException. A null stream throws NullPointerException, which these catches do not handle,
     * so it reaches the caller.
     */
    private fun saveContentToFile(uri: Uri, file: File): File? {
        try {
            val inputStream = context?.contentResolver?.openInputStream(uri) ?: throw NullPointerException()
            val source = Okio.buffer(Okio.source(inputStream))
            val sink = Okio.buffer(Okio.sink(file))

            // use closes both streams even when writeAll throws, and closing the buffered sink
            // flushes its remaining bytes to the file.
            source.use { sink.use { it.writeAll(source) } }

            return file
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Checks if the user has tapped on the never ask again checkbox
     * of the permission dialog
     *
     * @param permission the permission that was requested
     * @return true if no rationale should be shown for the permission
     */
    private fun isUserCheckNeverAskAgain(permission: String) =
        //returns true if user has tapped on never ask again
        !shouldShowRequestPermissionRationale(permission)

    /**
     * newInstance puts both strings into the arguments bundle, and onCreate reads them back under
     * the same keys.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ProfileFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ProfileFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
