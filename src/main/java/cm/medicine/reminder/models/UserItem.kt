/*
 * Models a user as Gson reads it from server JSON, with each property mapped to a snake_case key;
 * success and message carry the response status alongside the profile data.
 */
package cm.medicine.reminder.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class UserItem : Serializable {
    @Expose
    @SerializedName("success")
    val success: Boolean? = false

    @Expose
    @SerializedName("message")
    val message: String? = ""

    @Expose
    @SerializedName("user_id")
    val userId: String? = ""

    @Expose
    @SerializedName("first_name")
    val firstName: String? = ""

    @Expose
    @SerializedName("last_name")
    val lastName: String? = ""

    @Expose
    @SerializedName("email")
    val email: String? = ""

    @Expose
    @SerializedName("gender")
    val gender: String? = ""

    @Expose
    @SerializedName("zip_code")
    val zipCode: String? = ""

    @Expose
    @SerializedName("birth_year")
    val birthYear: String? = ""

    /**
     * Only profileImage and loginType are var, so they alone can be changed after parsing.
     */
    @Expose
    @SerializedName("profile_image")
    var profileImage: String? = ""

    @Expose
    @SerializedName("login_type")
    var loginType: String? = ""
}
