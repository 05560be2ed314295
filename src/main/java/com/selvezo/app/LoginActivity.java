/*
 * Signs a user in by posting an email and password to the login endpoint, storing the returned
 * user and token through SessionManager, and opening the student or the coaching home screen
 * according to the role. Two demo buttons fill in fixed credentials and then take the same
 * performLogin path. Validation, server and request-building errors appear in tvError or as field
 * errors, and setLoading toggles the progress bar and the login button around the request.
 */
package com.selvezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private TextInputEditText etEmail, etPassword;
    private MaterialButton btnLogin;
    private ProgressBar progressBar;
    private TextView tvError;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        sessionManager = new SessionManager(this);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        progressBar = findViewById(R.id.progressBar);
        tvError = findViewById(R.id.tvError);

        MaterialButton btnDemoCoaching = findViewById(R.id.btnDemoCoaching);
        MaterialButton btnDemoStudent = findViewById(R.id.btnDemoStudent);

        // Demo buttons prefill credentials and log in directly
        btnDemoCoaching.setOnClickListener(v -> {
            etEmail.setText("coaching@demo.example");
            etPassword.setText("DEMO_COACHING_PASSWORD");
            // The credentials are placed in the fields before performLogin reads them, so demo
            // logins pass through the same validation and request path.
            performLogin();
        });

        btnDemoStudent.setOnClickListener(v -> {
            etEmail.setText("student@demo.example");
            etPassword.setText("DEMO_STUDENT_PASSWORD");
            performLogin();
        });

        btnLogin.setOnClickListener(v -> performLogin());
    }

    private void performLogin() {
        // The email is trimmed, but the password is kept as typed so that its spaces stay part of
        // it.
        String email = etEmail.getText() != null ? etEmail.getText().toString().trim() : "";
        String password = etPassword.getText() != null ? etPassword.getText().toString() : "";

        if (email.isEmpty()) {
            etEmail.setError("Email is required");
            etEmail.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            etPassword.setError("Password is required");
            etPassword.requestFocus();
            return;
        }

        setLoading(true);
        // Any error from an earlier attempt is hidden before the new request starts.
        tvError.setVisibility(View.GONE);

        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("password", password);

            ApiClient.post("login", body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    setLoading(false);
                    JSONObject user = response.optJSONObject("user");
                    // A missing token is saved as an empty string rather than stopping the login.
                    String token = response.optString("token", "");

                    // If the response has no user object, nothing is saved to the session and the
                    // screen stays on login with an error.
                    if (user != null) {
                        sessionManager.saveUserSession(user, token);
                        String role = user.optString("role", "coaching");
                        Toast.makeText(LoginActivity.this, "Welcome " + user.optString("name") + "!", Toast.LENGTH_SHORT).show();

                        // Redirect based on role
                        Intent intent;
                        // Only the role "student", in any letter case, opens the student screen; a
                        // missing role defaults to "coaching", and every other role opens the
                        // coaching screen.
                        if ("student".equalsIgnoreCase(role)) {
                            intent = new Intent(LoginActivity.this, StudentMainActivity.class);
                        } else {
                            intent = new Intent(LoginActivity.this, CoachingMainActivity.class);
                        }
                        // Clearing the task removes LoginActivity from the back stack, so pressing
                        // back from the home screen does not return to login.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        tvError.setText("Failed to parse user profile.");
                        tvError.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    setLoading(false);
                    tvError.setText(errorMessage);
                    tvError.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            // This catches exceptions thrown while building the JSON body; no request is sent in
            // that case.
            setLoading(false);
            tvError.setText("Error preparing login request.");
            tvError.setVisibility(View.VISIBLE);
        }
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!loading);
    }
}
