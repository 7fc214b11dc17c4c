/*
 * Reads and writes typed values in one private SharedPreferences file whose name is derived from
 * the package name. Each accessor fetches the preferences again through the stored context, so
 * instances share data through the file, not through fields. Doubles are kept as strings and user
 * objects as Gson JSON. Missing keys give defaults of an empty string, null, false, -1 or an empty
 * UserItem. Writes use apply, except setLong, which uses commit.
 */
package cm.medicine.reminder.supports;

import android.content.Context;
import android.content.SharedPreferences;

import cm.medicine.reminder.models.UserItem;

import com.google.gson.Gson;

import static android.content.Context.MODE_PRIVATE;

public class StoreUserData {
    /**
     * Static and set by each constructor, so it is null until one instance exists. A package
     * a.b.Demo yields a_b_demo.
     */
    public static String APP_KEY;
    private SharedPreferences pref = null;

    private Context parentActivity;

    public StoreUserData(Context activity) {
        this.parentActivity = activity;
        // replaceAll takes a regex, so the dot is escaped to match only literal dots.
        APP_KEY = activity.getPackageName().replaceAll("\\.", "_").toLowerCase();
    }

    public void setString(String name, String value) {
        pref = this.parentActivity.getSharedPreferences(
                APP_KEY, MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(name, value);
        editor.apply();
    }

    public String getString(String name) {
        pref = this.parentActivity.getSharedPreferences(
                APP_KEY, MODE_PRIVATE);

        return pref.getString(name, "");
    }

    public void setDouble(String name, double value) {
        pref = this.parentActivity.getSharedPreferences(
                APP_KEY, MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        // Stored as text through concatenation, so 2.5 becomes the string 2.5, which getDouble
        // parses back.
        editor.putString(name, value + "");
        editor.apply();
    }

    public Double getDouble(String name) {
        pref = this.parentActivity.getSharedPreferences(
                APP_KEY, MODE_PRIVATE);

        // An absent or empty value returns null instead of a number. A non-numeric string stored
        // under the same key through setString makes parseDouble throw.
        if(pref.getString(name, "").length() > 0) {
            return Double.parseDouble(pref.getString(name, ""));
        }
        return null;
    }

    public void setBoolean(String name, boolean value) {
        pref = this.parentActivity.getSharedPreferences(
                APP_KEY, MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(name, value);
        editor.apply();
    }

    public boolean getBoolean(String name) {
        pref = this.parentActivity.getSharedPreferences(
                APP_KEY, MODE_PRIVATE);

        return pref.getBoolean(name, false);
    }

    public void setInt(String name, int value) {
        pref = this.parentActivity.getSharedPreferences(
                APP_KEY, MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(name, value);
        editor.apply();
    }

    public int getInt(String name) {
        pref = this.parentActivity.getSharedPreferences(
                APP_KEY, MODE_PRIVATE);

        // -1 is returned both for a missing key and for a stored -1; is_exist tells them apart.
        return pref.getInt(name, -1);
    }


    public void setLong(String name, long value) {
        pref = this.parentActivity.getSharedPreferences(
                APP_KEY, MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(name, value);
        // commit writes synchronously and blocks the calling thread, unlike the apply calls in the
        // other setters.
        editor.commit();
    }

    public long getLong(String name) {
        pref = this.parentActivity.getSharedPreferences(
                APP_KEY, MODE_PRIVATE);

        return pref.getLong(name, -1);
    }

    public boolean is_exist(String key) {
        pref = this.parentActivity.getSharedPreferences(
                APP_KEY, MODE_PRIVATE);

        return pref.contains(key);
    }

    /**
     * Removes every key, the stored user included, from the file named by APP_KEY, going through
     * the passed context rather than the stored one.
     */
    public void clearData(Context context) {
        context.getSharedPreferences(APP_KEY, MODE_PRIVATE).edit().clear().apply();
    }


    public void setUser(String name, UserItem value) {
        pref = this.parentActivity.getSharedPreferences(
                APP_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(value);
        editor.putString(name, json);
        editor.apply();
    }

    public UserItem getUser(String name) {
        pref = this.parentActivity.getSharedPreferences(
                APP_KEY, MODE_PRIVATE);

        String json = pref.getString(name,"");
        // A missing user yields a new empty UserItem, never null.
        if(json.length() == 0)
            return    new UserItem();

        Gson gson = new Gson();
        return gson.fromJson(json, UserItem.class);

    }
}
