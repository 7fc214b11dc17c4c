/*
 * Declares the remote endpoints as a Retrofit interface, and a Retrofit instance built elsewhere
 * resolves each relative path against its base URL. Every method returns a Call<ResponseBody>, so
 * nothing is sent until the caller runs execute or enqueue, and the caller must parse the raw body
 * itself. Most calls post URL-encoded form fields, two send multipart bodies for image upload, and
 * one is a plain GET. Registration comes in both multipart and form variants, and medicine
 * reminders are added, edited, deleted and marked through separate posts.
 */
package cm.medicine.reminder.supports

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface API {

    @Multipart
    @POST("register")
    fun simpleRegister(
        @Part("first_name") first_name: RequestBody,
        @Part("last_name") last_name: RequestBody,
        @Part("email") email: RequestBody,
        @Part("password") password: RequestBody,
        @Part("zip_code") zip_code: RequestBody,
        @Part("gender") gender: RequestBody,
        @Part("birth_year") birth_year: RequestBody,
        @Part("device_id") device_id: RequestBody,
        @Part("device_type") device_type: RequestBody,
        @Part("device_token") device_token: RequestBody,
        @Part profile_image: MultipartBody.Part
    ): Call<ResponseBody>

    /**
     * Posts to the same register path as simpleRegister but as URL-encoded fields with no image
     * part; every field is required and sent as given, including empty strings.
     */
    @FormUrlEncoded
    @POST("register")
    fun simpleRegisterNoImage(
        @Field("first_name") first_name: String,
        @Field("last_name") last_name: String,
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("zip_code") zip_code: String,
        @Field("gender") gender: String,
        @Field("birth_year") birth_year: String,
        @Field("device_id") device_id: String,
        @Field("device_type") device_type: String,
        @Field("device_token") device_token: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("login")
    fun simpleLogin(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("device_id") device_id: String,
        @Field("device_type") device_type: String,
        @Field("device_token") device_token: String
    ): Call<ResponseBody>

    /**
     * Unlike the other logins, this one sends no credentials and no device token, only a type and
     * the device identity.
     */
    @FormUrlEncoded
    @POST("guest_login")
    fun guestLogin(
        @Field("type") type: String,
        @Field("device_id") device_id: String,
        @Field("device_type") device_type: String
    ): Call<ResponseBody>

    /**
     * profile_image here is a plain string field rather than an uploaded file part.
     */
    @FormUrlEncoded
    @POST("social_login_register")
    fun socailLoginRegister(
        @Field("type") type: String,
        @Field("social_id") social_id: String,
        @Field("first_name") first_name: String,
        @Field("last_name") last_name: String,
        @Field("email") email: String,
        @Field("gender") gender: String,
        @Field("zip_code") zip_code: String,
        @Field("birth_year") birth_year: String,
        @Field("profile_image") profile_image: String,
        @Field("device_type") device_type: String,
        @Field("device_id") device_id: String,
        @Field("device_token") device_token: String
    ): Call<ResponseBody>

    /**
     * This is the only GET call, and since it takes no parameters, the path alone selects the
     * response.
     */
    @GET("terms_and_condtion")
    fun termAndCondition(): Call<ResponseBody>

    @FormUrlEncoded
    @POST("get_medicine_list")
    fun searchMedicine(
        @Field("search") search: String
    ): Call<ResponseBody>

    /**
     * Both date and day are sent as the caller formats them, because no format is fixed here.
     */
    @FormUrlEncoded
    @POST("get_user_reminder_medication_list")
    fun getUserReminderMedicine(
        @Field("user_id") user_id: String,
        @Field("date") date: String,
        @Field("day") day: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("get_static_page")
    fun getStaticPage(
        @Field("page_name") page_name: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("get_profile")
    fun getProfile(
        @Field("user_id") user_id: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("get_total_water_taken")
    fun getTotalWaterTaken(
        @Field("user_id") user_id: String,
        @Field("date") date: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("update_profile")
    fun updateProfile(
        @Field("user_id") user_id: String,
        @Field("first_name") first_name: String,
        @Field("last_name") last_name: String,
        @Field("gender") gender: String,
        @Field("birth_year") birth_year: String,
        @Field("zip_code") zip_code: String
    ): Call<ResponseBody>

    /**
     * Follows the same multipart rules as simpleRegister: user_id is wrapped in a RequestBody, and
     * the image part supplies its own name.
     */
    @Multipart
    @POST("update_profile_image")
    fun updateProfileImage(
        @Part("user_id") user_id: RequestBody,
        @Part profile_image: MultipartBody.Part
    ): Call<ResponseBody>

    /**
     * All values, including the cup counts, travel as strings, so the caller converts numbers
     * before the call.
     */
    @FormUrlEncoded
    @POST("water_taken")
    fun waterTaken(
        @Field("user_id") user_id: String,
        @Field("reminder") reminder: String,
        @Field("cup_capacity") cup_capacity: String,
        @Field("total_cup") total_cup: String,
        @Field("date") date: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("logout")
    fun logout(
        @Field("user_id") user_id: String,
        @Field("user_type") user_type: String
    ): Call<ResponseBody>

    /**
     * Both the old and the new password go as plain form fields, so any check on them happens
     * outside this interface.
     */
    @FormUrlEncoded
    @POST("change_password")
    fun changePassword(
        @Field("user_id") user_id: String,
        @Field("old_password") old_password: String,
        @Field("new_password") new_password: String
    ): Call<ResponseBody>


    @FormUrlEncoded
    @POST("forgot_password")
    fun forgotPassword(
        @Field("email") email: String
    ): Call<ResponseBody>

    /**
     * The seven weekday fields are Int values that Retrofit writes with toString, so a value of 1
     * is sent as the text 1; the Kotlin parameter medicin_name is sent under the key
     * medicine_name.
     */
    @FormUrlEncoded
    @POST("add_medicine_reminder")
    fun addMedicineReminder(
        @Field("user_id") user_id: String,
        @Field("medicine_id") medicine_id: String,
        @Field("reminder_id") reminder_id: String,
        @Field("medicine_name") medicin_name: String,
        @Field("inventory") inventory: String,
        @Field("when_medicine") when_medicine: String,
        @Field("type") type: String,
        @Field("monday") monday: Int,
        @Field("tuesday") tuesday: Int,
        @Field("wednesday") wednesday: Int,
        @Field("thursday") thursday: Int,
        @Field("friday") friday: Int,
        @Field("saturday") saturday: Int,
        @Field("sunday") sunday: Int,
        @Field("time") time: String,
        @Field("unit") unit: String,
        @Field("dosage") dosage: String,
        @Field("notify_me_when") notify_me_when: String,
        @Field("note") note: String
    ): Call<ResponseBody>


    /**
     * Identifies the reminder only by user_medicine_id, and no user_id is sent.
     */
    @FormUrlEncoded
    @POST("delete_medicine_reminder")
    fun deleteMedicineReminder(
        @Field("user_medicine_id") user_medicine_id: String
    ): Call<ResponseBody>


    /**
     * Repeats the field list of addMedicineReminder in the same order, with user_medicine_id added
     * after user_id.
     */
    @FormUrlEncoded
    @POST("edit_medicine_reminder")
    fun editMedicineReminder(
        @Field("user_id") user_id: String,
        @Field("user_medicine_id") user_medicine_id: String,
        @Field("medicine_id") medicine_id: String,
        @Field("reminder_id") reminder_id: String,
        @Field("medicine_name") medicin_name: String,
        @Field("inventory") inventory: String,
        @Field("when_medicine") when_medicine: String,
        @Field("type") type: String,
        @Field("monday") monday: Int,
        @Field("tuesday") tuesday: Int,
        @Field("wednesday") wednesday: Int,
        @Field("thursday") thursday: Int,
        @Field("friday") friday: Int,
        @Field("saturday") saturday: Int,
        @Field("sunday") sunday: Int,
        @Field("time") time: String,
        @Field("unit") unit: String,
        @Field("dosage") dosage: String,
        @Field("notify_me_when") notify_me_when: String,
        @Field("note") note: String
    ): Call<ResponseBody>


    /**
     * Done and skip share this one path, so the caller tells them apart only through the status
     * string; user_medicine_time_id and date are sent alongside user_medicine_id.
     */
    @FormUrlEncoded
    @POST("done_skip_medicine")
    fun doneSkipReminder(
        @Field("user_id") user_id: String,
        @Field("user_medicine_id") user_medicine_id: String,
        @Field("user_medicine_time_id") user_medicine_time_id: String,
        @Field("date") date: String,
        @Field("status") status: String
    ): Call<ResponseBody>

}
