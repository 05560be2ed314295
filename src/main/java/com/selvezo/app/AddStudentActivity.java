/*
 * Collects a new student's admission and posts it to the server's students/add endpoint. On
 * creation it wires the form and starts two GET requests. Each request fills a spinner and a
 * matching list of the returned JSON objects. On submit, the selected spinner position indexes
 * that list to find the batch or course id to send. Submitting first checks the name, then that
 * both lists have loaded, then the three amounts, and only then builds the body. A successful post
 * closes the activity, and a failed one leaves the form as it was.
 */
package com.selvezo.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admission form: a new student with batch, course and fees, and an optional initial payment that
 * the server records as a receipt.
 */
public class AddStudentActivity extends AppCompatActivity {

    private TextInputEditText etName, etFatherName, etPhone, etRollNo;
    private TextInputEditText etTotalFee, etDiscount, etInitialPayment;
    private Spinner spinnerBatch, spinnerCourse;
    private MaterialButton btnSubmitAdmission;
    private ProgressBar progressBar;

    /**
     * Read once in onCreate from the saved session. It is sent both in the option queries and in
     * the admission body.
     */
    private int coachingId;
    /**
     * Holds the objects behind spinnerBatch in adapter order, so a spinner position is also an
     * index into this list. The list is emptied and refilled on each successful load.
     */
    private final List<JSONObject> batchList = new ArrayList<>();
    private final List<JSONObject> courseList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_student);

        coachingId = new SessionManager(this).getCoachingId();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The up arrow closes the form without sending anything.
        toolbar.setNavigationOnClickListener(v -> finish());

        etName = findViewById(R.id.etName);
        etFatherName = findViewById(R.id.etFatherName);
        etPhone = findViewById(R.id.etPhone);
        etRollNo = findViewById(R.id.etRollNo);
        spinnerBatch = findViewById(R.id.spinnerBatch);
        spinnerCourse = findViewById(R.id.spinnerCourse);
        etTotalFee = findViewById(R.id.etTotalFee);
        etDiscount = findViewById(R.id.etDiscount);
        etInitialPayment = findViewById(R.id.etInitialPayment);
        btnSubmitAdmission = findViewById(R.id.btnSubmitAdmission);
        progressBar = findViewById(R.id.progressBar);

        btnSubmitAdmission.setOnClickListener(v -> submitAdmission());

        // The two loads run in parallel and may finish in either order. submitAdmission refuses to
        // go on until both lists hold entries.
        loadOptions("batches", "batch_name", batchList, spinnerBatch);
        loadOptions("courses", "course_name", courseList, spinnerCourse);
    }

    /** Fills a spinner from GET endpoint, whose answer holds the array under the same name. */
    private void loadOptions(String endpoint, String nameKey, List<JSONObject> list, Spinner spinner) {
        ApiClient.get(endpoint + "?coaching_id=" + coachingId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Cleared before refilling so that this list and the spinner's names keep the same
                // length and order.
                list.clear();
                List<String> names = new ArrayList<>();
                JSONArray arr = response.optJSONArray(endpoint);
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        // Entries that are not objects are skipped for both the list and the
                        // names, which keeps positions aligned. An object with no name is still
                        // kept and shows as "-".
                        if (obj != null) {
                            list.add(obj);
                            names.add(obj.optString(nameKey, "-"));
                        }
                    }
                }
                spinner.setAdapter(new ArrayAdapter<>(AddStudentActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, names));
            }

            @Override
            public void onError(String errorMessage) {
                // On failure the list keeps what it held, which at first is nothing, so submission
                // stays blocked.
                Toast.makeText(AddStudentActivity.this, "Could not load " + endpoint + ": " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void submitAdmission() {
        String name = text(etName);
        if (name.isEmpty()) {
            etName.setError("Enter student name");
            etName.requestFocus();
            return;
        }
        // Guards the get calls below, because indexing an empty list by the spinner position would
        // throw.
        if (batchList.isEmpty() || courseList.isEmpty()) {
            Toast.makeText(this, "Batches and courses are not loaded", Toast.LENGTH_SHORT).show();
            return;
        }

        // All three fields are read before any null check, so each bad field shows its own error.
        // Each refusal also requests focus, so the last refused field ends up focused.
        Double totalFee = readAmount(etTotalFee, true);
        Double discount = readAmount(etDiscount, false);
        Double initialPayment = readAmount(etInitialPayment, false);
        if (totalFee == null || discount == null || initialPayment == null) {
            return;
        }
        if (discount > totalFee) {
            etDiscount.setError("Discount cannot exceed the total fee");
            return;
        }
        // The net fee is total minus discount. With a total of 12000 and a discount of 2000 the
        // net is 10000, so an initial payment of 1500 passes while 10500 is refused.
        if (initialPayment > totalFee - discount) {
            etInitialPayment.setError("Initial payment cannot exceed the net fee");
            return;
        }

        // The button stays disabled until a callback or the catch below resets it, which prevents
        // a second submission while one is in flight.
        setLoading(true);
        try {
            JSONObject body = new JSONObject();
            body.put("coaching_id", coachingId);
            body.put("name", name);
            body.put("father_name", text(etFatherName));
            body.put("phone", text(etPhone));
            body.put("roll_no", text(etRollNo));
            // A batch object without an "id" sends 0; the course id below behaves the same way.
            body.put("batch_id", batchList.get(spinnerBatch.getSelectedItemPosition()).optInt("id", 0));
            body.put("course_id", courseList.get(spinnerCourse.getSelectedItemPosition()).optInt("id", 0));
            body.put("total_fee", totalFee);
            body.put("discount", discount);
            body.put("initial_payment", initialPayment);

            // Both callbacks run on the main thread, so they can touch the views and finish the
            // activity directly.
            ApiClient.post("students/add", body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    setLoading(false);
                    Toast.makeText(AddStudentActivity.this, "Student admitted successfully!", Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onError(String errorMessage) {
                    setLoading(false);
                    Toast.makeText(AddStudentActivity.this, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            // Reached when putting a value into the JSON body throws, before any request has been
            // sent.
            setLoading(false);
            Toast.makeText(this, "Error building admission payload.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads a fee field: empty gives 0 unless the field is required, and a number below 0 or no
     * number at all is refused. A refused field gets an error and null is returned.
     */
    private Double readAmount(TextInputEditText field, boolean required) {
        String value = text(field);
        if (value.isEmpty() && !required) {
            return 0.0;
        }
        try {
            // For a required empty field, parsing "" throws and lands at the error below with
            // "Enter the total fee". A value such as "abc" gives "Invalid amount".
            double amount = Double.parseDouble(value);
            // A negative number such as -5 fails this test and also gets "Invalid amount"; NaN
            // fails the comparison too.
            if (amount >= 0) {
                return amount;
            }
        } catch (NumberFormatException ignored) {
            // Falls through to the error below.
        }
        field.setError(value.isEmpty() ? "Enter the total fee" : "Invalid amount");
        field.requestFocus();
        return null;
    }

    private static String text(TextInputEditText field) {
        // The text is trimmed, so a field holding only spaces counts as empty.
        return field.getText() != null ? field.getText().toString().trim() : "";
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnSubmitAdmission.setEnabled(!loading);
    }
}
