/*
 * Declares the mobile backend's endpoints as a Retrofit interface whose methods return coroutine
 * Deferred values, plus a companion that builds and holds one shared implementation. To build it,
 * the companion sets up an OkHttp client with cookie storage, timeouts, an optional Authorization
 * interceptor and the ConnectionInterceptor, then lets Retrofit create the service with Moshi for
 * JSON. Callers get the current instance from getMelroRelApi. configureMobileAuthToken stores a
 * token and builds a whole new client, so an instance fetched before that call keeps the old
 * settings and cookies.
 */
package com.melrorel.campusshield.api

import android.util.Log
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.melrorel.campusshield.models.AttachmentResponse
import com.melrorel.campusshield.models.BasicResponse
import com.melrorel.campusshield.models.Chat
import com.melrorel.campusshield.models.ConfirmRegistrationParams
import com.melrorel.campusshield.models.GeofenceChecker
import com.melrorel.campusshield.models.GeofenceResponse
import com.melrorel.campusshield.models.GetChatRoomParams
import com.melrorel.campusshield.models.GetUserListIdsParams
import com.melrorel.campusshield.models.InstitutionFeatures
import com.melrorel.campusshield.models.InstitutionIdAsParam
import com.melrorel.campusshield.models.InstitutionSettings
import com.melrorel.campusshield.models.ListIdResponse
import com.melrorel.campusshield.models.NotificationList
import com.melrorel.campusshield.models.ProfilePicUploadResponse
import com.melrorel.campusshield.models.RegistrationCheck
import com.melrorel.campusshield.models.RemoveEmergencyContactParams
import com.melrorel.campusshield.models.RequestAppParams
import com.melrorel.campusshield.models.RequestVerificationParams
import com.melrorel.campusshield.models.Resource
import com.melrorel.campusshield.models.SafetyContact
import com.melrorel.campusshield.models.SafetyMapPin
import com.melrorel.campusshield.models.SafetyTimer
import com.melrorel.campusshield.models.SafetyTimerResponse
import com.melrorel.campusshield.models.SetUserListParams
import com.melrorel.campusshield.models.Tip
import com.melrorel.campusshield.models.TipCategory
import com.melrorel.campusshield.models.Tracker
import com.melrorel.campusshield.models.User
import com.melrorel.campusshield.models.VerificationAttempt
import com.melrorel.campusshield.models.VerificationParams
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import okhttp3.CookieJar
import okhttp3.JavaNetCookieJar
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit service for the mobile API.
 */
interface MelroRelApiService {

    /**
     * FormUrlEncoded sends phone as a form field, not as a JSON body like the Body-annotated
     * calls.
     */
    @FormUrlEncoded
    @POST("Mobile/SignInRequest")
    fun signInRequestAsync(
        @Field("phone") phone: String
    ):Deferred<Response<BasicResponse>>

    @POST("Mobile/RequestVerification")
    fun requestVerificationAsync(
        @Body requestParams: RequestVerificationParams
    ):Deferred<Response<BasicResponse>>

    @POST("Mobile/Verify")
    fun verifyAsync(
        @Body verificationParams: VerificationParams
    ):Deferred<Response<VerificationAttempt>>

    @POST("Mobile/ConfirmRegistration")
    fun confirmRegistrationAsync(@Body confirmRegistrationParams : ConfirmRegistrationParams):Deferred<Response<User>>

    /**
     * The result is the decoded body rather than a Response wrapper, so with the coroutine adapter
     * a non-2xx status, including the 418 from ConnectionInterceptor, makes await throw instead of
     * returning something to inspect.
     */
    @POST("Mobile/Tracker")
    fun updateTrackerAsync(@Body tracker: Tracker): Deferred<BasicResponse>

    @POST("Mobile/SetUserLists")
    fun setUserListsAsync(@Body setUserListParams: SetUserListParams): Deferred<Response<BasicResponse>>

    @POST("Mobile/GetUserListIds")
    fun getUserListIdsAsync(@Body getUserListIdsParams: GetUserListIdsParams):Deferred<Response<ListIdResponse>>

    @GET("Mobile/GetNotificationLists")
    fun getNotificationListsAsync(@Query("institutionId") institutionId:Int): Deferred<Response<List<NotificationList>>>

    @GET("Mobile/GetUserBySession")
    fun getUserBySessionAsync():Deferred<Response<User>>

    @POST("Mobile/GetChatRoom")
    fun getChatRoomAsync(@Body getChatRoomParams: GetChatRoomParams): Deferred<Response<List<Chat>>>

    @GET("Mobile/GetUniqueChats")
    fun getUniqueChatsAsync(): Deferred<Response<List<Chat>>>

    @POST("Mobile/CheckRegistrationDetails")
    fun checkRegistrationDetailsAsync(@Body user: User): Deferred<Response<RegistrationCheck>>

    @GET("Mobile/GetTipCategories")
    fun getTipCategoriesAsync(): Deferred<Response<List<TipCategory>>>

    @GET("Mobile/GetResources")
    fun getResourceListAsync(): Deferred<Response<List<Resource>>>

    @GET("Mobile/GetSafetyMapPins")
    fun getSafetyMapPinsAsync(): Deferred<Response<List<SafetyMapPin>>>

    @GET("Mobile/GetInstitutionSettings")
    fun getInstitutionSettingsAsync(@Query("institutionId") institutionId:Int): Deferred<Response<InstitutionSettings>>

    /**
     * All ids travel as one string value in a single query parameter, and nothing here joins them,
     * so the caller must pass them already formatted.
     */
    @GET("Mobile/GetInstitutions")
    fun getInstitutionsAsync(@Query("institutionIds") institutionIds:String): Deferred<Response<List<InstitutionSettings>>>

    /**
     * Each part in attachments is sent as its own multipart part, followed by the single
     * attachmentType part.
     */
    @Multipart
    @POST("Mobile/UploadFiles")
    fun uploadFilesAsync(@Part attachments : List<MultipartBody.Part>, @Part attachmentType : MultipartBody.Part) : Deferred<Response<AttachmentResponse>>

    /**
     * Like updateTrackerAsync, this returns only the decoded body, so a non-2xx status throws on
     * await.
     */
    @POST("Mobile/SubmitTip")
    fun submitTipAsync(@Body tip: Tip):Deferred<GetChatRoomParams>

    @Multipart
    @POST("Mobile/UploadProfilePic")
    fun uploadProfilePicAsync(@Part profilePic: MultipartBody.Part): Deferred<Response<ProfilePicUploadResponse>>

    @GET("Mobile/GetContactList")
    fun getContactListAsync(): Deferred<Response<List<SafetyContact>>>

    @POST("Mobile/AddEmergencyContact")
    fun addEmergencyContactAsync(@Body safetyContact: SafetyContact):Deferred<Response<SafetyContact>>

    @POST("Mobile/RemoveEmergencyContact")
    fun removeEmergencyContactAsync(@Body removeEmergencyContactParams: RemoveEmergencyContactParams):Deferred<Response<BasicResponse>>

    @POST("Mobile/RequestAppSettings")
    fun requestAppSettingsAsync(@Body requestAppParams: RequestAppParams): Deferred<Response<List<InstitutionFeatures>>>

    @FormUrlEncoded
    @POST("Mobile/SetSecurePin")
    fun setSecurePinAsync(@Field("pin") pin: String): Deferred<Response<BasicResponse>>

    @POST("Mobile/UpdateDeviceUser")
    fun updateDeviceUserAsync(@Body institutionIdAsParam: InstitutionIdAsParam): Deferred<Response<BasicResponse>>

    @POST("Mobile/StartSafetyTimer")
    fun startSafetyTimerAsync(@Body safetyTimer: SafetyTimer) : Deferred<Response<SafetyTimerResponse>>

    @POST("Mobile/EndSafetyTimer")
    fun endSafetyTimerAsync(@Body safetyTimer: SafetyTimer) : Deferred<Response<BasicResponse>>

    @POST("Mobile/ExpireSafetyTimer")
    fun expireSafetyTimerAsync(@Body safetyTimer: SafetyTimer) : Deferred<Response<BasicResponse>>

    @POST("Mobile/CheckForGeofence")
    fun checkForGeofenceAsync(@Body geofenceChecker: GeofenceChecker) : Deferred<Response<GeofenceResponse>>

    /**
     * Builds the first client when the companion is first used, then keeps exactly one current
     * client until configureMobileAuthToken replaces it.
     */
    companion object Factory {

        // Read only when a client is built, so changing it alone does not touch the current
        // melroRelApi.
        var mobileAuthToken:String? = null

        // Each call creates a new CookieManager, so cookies stored by an earlier client are not
        // carried over to the new one.
        private fun configureConnection():MelroRelApiService {

            Log.d("Factory", "Creating retrofit client")

            val cookieManager = CookieManager()
            // ACCEPT_ALL stores cookies from any host the client talks to.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
            val cookieJar: CookieJar = JavaNetCookieJar(cookieManager)

            val clientBuilder = OkHttpClient().newBuilder()

            // A null or blank token adds no auth interceptor, so requests go out without an
            // Authorization header.
            if (!mobileAuthToken.isNullOrBlank()) {
                // The header value is the literal prefix, a space and the token: a token abc gives
                // the value 911Auth abc.
                clientBuilder.addInterceptor(BasicAuthInterceptor("911Auth", mobileAuthToken ?: ""))
            }

            clientBuilder.cookieJar(cookieJar)
            clientBuilder.connectTimeout(10, TimeUnit.SECONDS)
            clientBuilder.writeTimeout(10, TimeUnit.SECONDS)
            // A connect or write that takes more than 10 seconds, or a read that takes more than
            // 30, throws inside the chain; ConnectionInterceptor turns that into the 418 response.
            clientBuilder.readTimeout(30, TimeUnit.SECONDS)

            // Interceptors run in the order they are added, so the auth header is set before
            // ConnectionInterceptor calls proceed. That means the auth interceptor receives the
            // 418 response rather than an exception.
            clientBuilder.addInterceptor(ConnectionInterceptor())

            val okHttpClient = clientBuilder.build()

            val retroFitWithCookies = Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(System.getProperty("campusshield.api.url", "https://mobile-backend.example"))
                .addConverterFactory(MoshiConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .build()

            return retroFitWithCookies.create(MelroRelApiService::class.java)
        }

        // Passing a blank token rebuilds the client without an Authorization header, which removes
        // auth. Either way, cookies held by the previous client are dropped.
        fun configureMobileAuthToken(token: String){
            mobileAuthToken = token
            melroRelApi = configureConnection()
        }

        // Companion initializers run in textual order, so this message prints before the first
        // client is built, and at that point mobileAuthToken is still null.
        init{
            println("MelroRel API Initialized")
        }

        // Because mobileAuthToken is still null here, the first client never carries an
        // Authorization header until configureMobileAuthToken is called.
        private var melroRelApi = configureConnection()

        // The client as it is now: configureMobileAuthToken replaces it.
        fun getMelroRelApi(): MelroRelApiService = melroRelApi
    }
}
