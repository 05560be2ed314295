/*
 * Keeps the logged-in user's profile and token in a private SharedPreferences file and reads them
 * back with fixed defaults. saveUserSession writes all fields from the login response's user
 * object in one apply, the getters read them back, and logout clears every key and restarts at
 * LoginActivity in a new task. A single Editor, made in the constructor, is shared by both writing
 * methods.
 */
package com.selvezo.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class SessionManager {
    private static final String PREF_NAME = "SmartCoachingSession";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ROLE = "role";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_COACHING_ID = "coaching_id";
    private static final String KEY_STUDENT_ID = "student_id";
    private static final String KEY_INSTITUTE_NAME = "institute_name";
    private static final String KEY_BATCH_NAME = "batch_name";

    private final SharedPreferences pref;
    private final SharedPreferences.Editor editor;
    private final Context context;

    public SessionManager(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the preferences file to this app.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    /**
     * The user object must not be null because its fields are read directly; LoginActivity checks
     * this before calling. A null token is stored as an empty string.
     */
    public void saveUserSession(JSONObject user, String token) {
        editor.putBoolean(KEY_IS_LOGGED_IN, true);
        editor.putString(KEY_TOKEN, token != null ? token : "");
        // Each default matches its getter's default, so a missing field reads the same way whether
        // it was never sent or never saved; for example, a missing role is "coaching" in both
        // places.
        editor.putString(KEY_ROLE, user.optString("role", "coaching"));
        editor.putInt(KEY_USER_ID, user.optInt("id", 0));
        editor.putString(KEY_NAME, user.optString("name", "User"));
        editor.putString(KEY_EMAIL, user.optString("email", ""));
        editor.putString(KEY_PHONE, user.optString("phone", ""));
        
        // Save IDs
        editor.putInt(KEY_COACHING_ID, user.optInt("coaching_id", 0));
        editor.putInt(KEY_STUDENT_ID, user.optInt("student_id", 0));
        // The response field coaching_name is stored as the institute name shown on fee receipts.
        editor.putString(KEY_INSTITUTE_NAME, user.optString("coaching_name", "Smart Coaching"));
        editor.putString(KEY_BATCH_NAME, user.optString("batch_name", ""));
        // apply commits to memory at once and writes to disk in the background, so the getters see
        // the new values straight away.
        editor.apply();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public String getRole() { return pref.getString(KEY_ROLE, "coaching"); }
    public String getToken() { return pref.getString(KEY_TOKEN, ""); }
    public String getName() { return pref.getString(KEY_NAME, "User"); }
    public String getEmail() { return pref.getString(KEY_EMAIL, ""); }
    public String getPhone() { return pref.getString(KEY_PHONE, ""); }
    public int getCoachingId() { return pref.getInt(KEY_COACHING_ID, 0); }
    public int getStudentId() { return pref.getInt(KEY_STUDENT_ID, 0); }
    public String getInstituteName() { return pref.getString(KEY_INSTITUTE_NAME, "Smart Coaching"); }
    public String getBatchName() { return pref.getString(KEY_BATCH_NAME, ""); }

    public void logout() {
        // Clearing every key sets isLoggedIn back to false and makes each getter return its
        // default.
        editor.clear();
        editor.apply();
        // Redirect to Login
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets the call work from a context that is not an Activity, and CLEAR_TASK
        // removes the logged-in screens from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
