package cm.medicine.reminder.views.fragments.home

import android.util.Log
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DoneSkipReminderCallback: Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        try {
            val string = response.body()?.string()
            Log.d("APIResponse", "GetWaterTaken : " + string)
            // A null body makes string!! throw; that, bad JSON and a missing "success" or "data"
            // key all end in the catch, which only prints the trace.
            val json = JSONObject(string!!)
            if(json.length() > 0){
                val status = json.getBoolean("success")
                if(status){
                    val data = json.getJSONObject("data")
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

    }
}
