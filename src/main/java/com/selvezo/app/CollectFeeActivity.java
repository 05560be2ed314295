/*
 * Lets a logged-in coaching record a fee payment from one of its students. onCreate reads the
 * coaching id from the session and an optional student_id extra, initViews wires the mode spinner
 * and submit button, and loadStudents fetches the coaching's students, fills the student spinner
 * and preselects the matching one. Picking a student shows its fee summary and prefills the
 * amount. submitFee checks the form, posts it to fees/collect, and on success shows a dialog that
 * can share a text receipt before the activity closes.
 */
package com.selvezo.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectFeeActivity extends AppCompatActivity {

    private Spinner spinnerStudent, spinnerMode;
    private TextView tvStudentDueInfo;
    private TextInputEditText etAmount, etTxnRef, etRemarks;
    private MaterialButton btnSubmitFee;
    private ProgressBar progressBar;

    private SessionManager sessionManager;
    private int coachingId;
    /**
     * Comes from the launching intent's student_id extra and is 0 when the extra is absent;
     * loadStudents compares it with each student's id to choose the first selection.
     */
    private int preselectedStudentId = 0;
    /**
     * Holds each student object in the same order as the spinner labels, since both are added
     * together, so a spinner position indexes straight into this list; it is rebuilt on every
     * successful load.
     */
    private final List<JSONObject> studentList = new ArrayList<>();
    /** The amount last filled in from a student's due, which picking another student replaces. */
    private String autoFilledAmount = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_fee);

        sessionManager = new SessionManager(this);
        coachingId = sessionManager.getCoachingId();
        preselectedStudentId = getIntent().getIntExtra("student_id", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        // initViews must run first because the loadStudents callback writes to spinnerStudent,
        // tvStudentDueInfo and etAmount.
        initViews();
        loadStudents();
    }

    private void initViews() {
        spinnerStudent = findViewById(R.id.spinnerStudent);
        spinnerMode = findViewById(R.id.spinnerMode);
        tvStudentDueInfo = findViewById(R.id.tvStudentDueInfo);
        etAmount = findViewById(R.id.etAmount);
        etTxnRef = findViewById(R.id.etTxnRef);
        etRemarks = findViewById(R.id.etRemarks);
        btnSubmitFee = findViewById(R.id.btnSubmitFee);
        progressBar = findViewById(R.id.progressBar);

        // Set up Payment Mode Spinner
        String[] modes = {"Cash", "UPI", "Bank Transfer", "Cheque", "Card"};
        // The chosen label is sent unchanged as payment_mode and printed on the shared receipt.
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, modes);
        spinnerMode.setAdapter(modeAdapter);

        btnSubmitFee.setOnClickListener(v -> submitFee());
    }

    private void loadStudents() {
        // If the session holds no coaching id, the request is made with coaching_id=0.
        ApiClient.get("students?coaching_id=" + coachingId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Clearing first keeps a repeated load from appending duplicates and shifting
                // positions away from the new spinner labels.
                studentList.clear();
                List<String> studentNames = new ArrayList<>();
                int currentSelection = 0;

                JSONArray arr = response.optJSONArray("students");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject student = arr.optJSONObject(i);
                        if (student != null) {
                            studentList.add(student);
                            // The label shows the due rounded to whole rupees with locale
                            // grouping; for example, a pending_due of 12500.4 reads "(Due:
                            // ₹12,500)" in an English locale, and a student without a name shows
                            // as "Student".
                            String displayName = student.optString("name", "Student") + 
                                " (Due: ₹" + String.format(Locale.getDefault(), "%,.0f", student.optDouble("pending_due", 0.0)) + ")";
                            studentNames.add(displayName);

                            // If several ids match, the last one wins; the match uses the index
                            // into the response array.
                            if (student.optInt("id", 0) == preselectedStudentId) {
                                currentSelection = i;
                            }
                        }
                    }
                }

                ArrayAdapter<String> sAdapter = new ArrayAdapter<>(CollectFeeActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, studentNames);
                spinnerStudent.setAdapter(sAdapter);

                // Selection listener shows the fee summary and prefills the pending due
                spinnerStudent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Guards against a position beyond the list, so a stale position never
                        // throws.
                        if (position < studentList.size()) {
                            JSONObject selected = studentList.get(position);
                            double netFee = selected.optDouble("net_fee", 0.0);
                            double paidFee = selected.optDouble("total_paid", 0.0);
                            double pendingDue = selected.optDouble("pending_due", 0.0);

                            // The amounts are joined as raw doubles, so 12500 is shown as
                            // "12500.0" here, unlike the rounded spinner label.
                            tvStudentDueInfo.setText("Course Net Fee: ₹" + netFee + " | Paid: ₹" + paidFee + " | Current Due: ₹" + pendingDue);

                            // Auto-fill pending due amount into the amount text field, unless the
                            // user typed an amount of their own
                            String shown = etAmount.getText() == null ? "" : etAmount.getText().toString();
                            // The field is replaced only when it is empty or still holds the last
                            // autofilled value. For example, after "12500" is autofilled and the
                            // user picks a student owing 3000, the field becomes "3000"; if the
                            // user had typed "500", it stays "500".
                            if (shown.isEmpty() || shown.equals(autoFilledAmount)) {
                                // A due of zero or less gives an empty string, so the field is
                                // cleared rather than showing 0.
                                autoFilledAmount = pendingDue > 0.0 ? String.format(Locale.getDefault(), "%.0f", pendingDue) : "";
                                etAmount.setText(autoFilledAmount);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                if (!studentList.isEmpty()) {
                    // Selecting the row also makes the listener set above fill the summary and the
                    // amount. The call is skipped for an empty list, which has no row to select.
                    spinnerStudent.setSelection(currentSelection);
                }
            }

            @Override
            public void onError(String errorMessage) {
                // After a failed load the spinner stays empty, and submitFee then stops at "No
                // students available".
                Toast.makeText(CollectFeeActivity.this, "Could not load students: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Checks run in order (students loaded, a valid selection, then a non-empty, numeric and
     * positive amount), and the first failure returns before any request is sent.
     */
    private void submitFee() {
        if (studentList.isEmpty()) {
            Toast.makeText(this, "No students available", Toast.LENGTH_SHORT).show();
            return;
        }

        int selectedPos = spinnerStudent.getSelectedItemPosition();
        // getSelectedItemPosition returns a negative value when no row is selected, which this
        // check rejects.
        if (selectedPos < 0 || selectedPos >= studentList.size()) {
            Toast.makeText(this, "Please select a student", Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject student = studentList.get(selectedPos);
        // A student object without an id is submitted with student_id 0.
        int studentId = student.optInt("id", 0);
        String studentName = student.optString("name", "Student");

        String amountStr = etAmount.getText() != null ? etAmount.getText().toString().trim() : "";
        if (amountStr.isEmpty()) {
            etAmount.setError("Enter amount to collect");
            etAmount.requestFocus();
            return;
        }

        double amount;
        try {
            // Text such as "12a" makes parseDouble throw, which is reported as an invalid amount.
            amount = Double.parseDouble(amountStr);
        } catch (Exception e) {
            etAmount.setError("Invalid amount");
            return;
        }

        if (amount <= 0) {
            etAmount.setError("Amount must be greater than 0");
            return;
        }

        String mode = spinnerMode.getSelectedItem() != null ? spinnerMode.getSelectedItem().toString() : "Cash";
        String txnRef = etTxnRef.getText() != null ? etTxnRef.getText().toString().trim() : "";
        String remarks = etRemarks.getText() != null ? etRemarks.getText().toString().trim() : "";
        // Blank remarks are replaced with a default label, so the request never sends empty
        // remarks.
        if (remarks.isEmpty()) remarks = "Tuition Fee Collection";

        // Disabling the button here prevents a second submission until one of the callbacks calls
        // setLoading(false).
        setLoading(true);
        try {
            JSONObject body = new JSONObject();
            body.put("coaching_id", coachingId);
            body.put("student_id", studentId);
            body.put("amount", amount);
            body.put("payment_mode", mode);
            body.put("transaction_ref", txnRef);
            body.put("remarks", remarks);

            ApiClient.post("fees/collect", body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    setLoading(false);

                    JSONObject receipt = response.optJSONObject("receipt");
                    // Without a receipt object, a number is made locally from the current time; a
                    // receipt that lacks receipt_no gives an empty string instead.
                    String receiptNo = receipt != null ? receipt.optString("receipt_no", "") : "RCP-" + System.currentTimeMillis();
                    
                    // Prepare native Share Text
                    String shareMsg = "FEES RECEIPT\n" + sessionManager.getInstituteName() + "\n\n" +
                            "Receipt No: " + receiptNo + "\n" +
                            "Student: " + studentName + "\n" +
                            "Amount Paid: ₹" + String.format(Locale.getDefault(), "%,.2f", amount) + "\n" +
                            "Mode: " + mode + "\n" +
                            "Date: " + (receipt != null ? receipt.optString("payment_date", "") : "Today") + "\n\n" +
                            "Thank you for your payment!";

                    // Because the dialog cannot be cancelled, only its two buttons close it, and
                    // both finish the activity.
                    new AlertDialog.Builder(CollectFeeActivity.this)
                            .setTitle("Payment Successful!")
                            .setMessage("Receipt #" + receiptNo + " generated.\nAmount: ₹" + amount)
                            .setPositiveButton("Share via WhatsApp/SMS", (dialog, which) -> {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Fee Receipt " + receiptNo);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                                // The chooser is started before finish, so the share screen opens
                                // while this activity closes.
                                startActivity(Intent.createChooser(shareIntent, "Share Receipt"));
                                finish();
                            })
                            .setNegativeButton("Done", (dialog, which) -> finish())
                            .setCancelable(false)
                            .show();
                }

                @Override
                public void onError(String errorMessage) {
                    // On a server error the button is re-enabled and the form keeps its values for
                    // a retry.
                    setLoading(false);
                    Toast.makeText(CollectFeeActivity.this, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            // This catches exceptions thrown while building the request body, before anything is
            // sent.
            setLoading(false);
            Toast.makeText(this, "Error building fee payload.", Toast.LENGTH_SHORT).show();
        }
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnSubmitFee.setEnabled(!loading);
    }
}
