/*
 * Shows a student's dashboard (profile, fee totals, attendance, fee receipts and homework) from a
 * single GET request keyed by the student and coaching ids held in SessionManager. onCreate reads
 * those ids, wires the views and header from session values, then calls loadStudentData, which the
 * swipe gesture and the refresh button also call. On success each response section goes to its own
 * render method. Missing profile or attendance objects leave their views unchanged, while missing
 * or empty lists show a muted placeholder line. Each receipt row opens a dialog that can share the
 * receipt as plain text.
 */
package com.selvezo.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentMainActivity extends AppCompatActivity {

    private SessionManager sessionManager;
    /**
     * Read once in onCreate and reused by every refresh, so a change in the session after launch
     * is not picked up until the activity is recreated.
     */
    private int studentId;
    private int coachingId;

    private TextView tvStudentTitle, tvStudentInstitute, tvStudentAvatar;
    private TextView tvStudentFullName, tvStudentBatchDetail;
    private TextView tvAttendancePct, tvAttPresentDays, tvAttAbsentDays, tvAttTotalDays;
    private TextView tvStudentNetFee, tvStudentPaidFee, tvStudentPendingDue;
    private LinearLayout containerStudentReceipts, containerStudentHomework;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there would
        // otherwise return null.
        setContentView(R.layout.activity_student_main);

        sessionManager = new SessionManager(this);
        studentId = sessionManager.getStudentId();
        coachingId = sessionManager.getCoachingId();

        // initViews has to run before loadStudentData, since loadStudentData starts by calling
        // swipeRefresh.setRefreshing and swipeRefresh is assigned only in initViews.
        initViews();
        loadStudentData();
    }

    private void initViews() {
        tvStudentTitle = findViewById(R.id.tvStudentTitle);
        tvStudentInstitute = findViewById(R.id.tvStudentInstitute);
        tvStudentAvatar = findViewById(R.id.tvStudentAvatar);

        tvStudentFullName = findViewById(R.id.tvStudentFullName);
        tvStudentBatchDetail = findViewById(R.id.tvStudentBatchDetail);

        tvAttendancePct = findViewById(R.id.tvAttendancePct);
        tvAttPresentDays = findViewById(R.id.tvAttPresentDays);
        tvAttAbsentDays = findViewById(R.id.tvAttAbsentDays);
        tvAttTotalDays = findViewById(R.id.tvAttTotalDays);

        tvStudentNetFee = findViewById(R.id.tvStudentNetFee);
        tvStudentPaidFee = findViewById(R.id.tvStudentPaidFee);
        tvStudentPendingDue = findViewById(R.id.tvStudentPendingDue);

        containerStudentReceipts = findViewById(R.id.containerStudentReceipts);
        containerStudentHomework = findViewById(R.id.containerStudentHomework);

        swipeRefresh = findViewById(R.id.swipeRefreshStudent);
        // The pull gesture and the toolbar button both go through the same loader, so both paths
        // show the same spinner and re-render every section.
        swipeRefresh.setOnRefreshListener(this::loadStudentData);

        ImageButton btnRefresh = findViewById(R.id.btnRefreshStudent);
        btnRefresh.setOnClickListener(v -> loadStudentData());

        ImageButton btnLogout = findViewById(R.id.btnLogoutStudent);
        btnLogout.setOnClickListener(v -> {
            // Logout runs only from the dialog's positive button; Cancel passes a null listener,
            // which just dismisses the dialog.
            new AlertDialog.Builder(this)
                    .setTitle("Logout")
                    .setMessage("Are you sure you want to log out?")
                    .setPositiveButton("Logout", (d, w) -> sessionManager.logout())
                    .setNegativeButton("Cancel", null)
                    .show();
        });

        // Session values fill the header immediately, so something shows before the request
        // returns; renderStudentProfile later overwrites these from the server's data.
        tvStudentFullName.setText(sessionManager.getName());
        tvStudentInstitute.setText(sessionManager.getInstituteName());

        String name = sessionManager.getName();
        // Initials come from the first letters of the first two whitespace-separated words, or from
        // the first character when there is one word. For example, "ab  cd ef" gives "AC" and "xy"
        // gives "X". An empty name leaves the avatar text as the layout set it.
        if (!name.isEmpty()) {
            String[] parts = name.trim().split("\\s+");
            String initials = "";
            if (parts.length > 1) {
                initials = parts[0].charAt(0) + "" + parts[1].charAt(0);
            } else {
                initials = name.charAt(0) + "";
            }
            tvStudentAvatar.setText(initials.toUpperCase());
        }
    }

    private void loadStudentData() {
        // The spinner is switched on here and switched off in both onSuccess and onError, so it
        // cannot stay spinning after a completed request.
        swipeRefresh.setRefreshing(true);
        // Both ids are ints, so concatenating them into the query string needs no URL encoding.
        String endpoint = "student/data?student_id=" + studentId + "&coaching_id=" + coachingId;

        ApiClient.get(endpoint, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // optJSONObject and optJSONArray return null for a missing key or a value of the
                // wrong type, and each render method handles that null itself.
                swipeRefresh.setRefreshing(false);

                // Render Profile
                JSONObject s = response.optJSONObject("student");
                renderStudentProfile(s);

                // Render Attendance Summary
                JSONObject att = response.optJSONObject("attendance");
                renderAttendance(att);

                // Render Receipt History
                JSONArray receipts = response.optJSONArray("receipts");
                renderReceipts(receipts);

                // Render Homework assigned
                JSONArray homework = response.optJSONArray("homework");
                renderHomework(homework);
            }

            @Override
            public void onError(String errorMessage) {
                swipeRefresh.setRefreshing(false);
                // On failure only a toast appears; views filled by an earlier successful load keep
                // their old content.
                Toast.makeText(StudentMainActivity.this, "Error: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void renderStudentProfile(JSONObject s) {
        if (s == null)
            return;

        // Name and institute fall back to the session values when the server omits them, so a
        // partial profile does not blank the header.
        String name = s.optString("name", sessionManager.getName());
        String roll = s.optString("roll_no", "-");
        String batch = s.optString("batch_name", "");
        String course = s.optString("course_name", "");
        String inst = s.optString("coaching_name", sessionManager.getInstituteName());

        tvStudentFullName.setText(name);
        // With roll "12", batch "A" and an empty course this gives "Roll #12 • A"; with course
        // "Math" it gives "Roll #12 • A (Math)".
        tvStudentBatchDetail.setText("Roll #" + roll + " • " + batch + (course.isEmpty() ? "" : " (" + course + ")"));
        tvStudentInstitute.setText(inst);

        double netFee = s.optDouble("net_fee", 0.0);
        double paidFee = s.optDouble("total_paid", 0.0);
        double due = s.optDouble("pending_due", 0.0);

        // "%,.0f" rounds to whole units and adds the locale's grouping separators, so 12345.6
        // shows as "₹12,346" in an English locale.
        tvStudentNetFee.setText("₹" + String.format(Locale.getDefault(), "%,.0f", netFee));
        tvStudentPaidFee.setText("₹" + String.format(Locale.getDefault(), "%,.0f", paidFee));
        tvStudentPendingDue.setText("₹" + String.format(Locale.getDefault(), "%,.0f", due));
    }

    private void renderAttendance(JSONObject att) {
        if (att == null)
            return;

        // The percentage is displayed as the server sends it and is not recomputed from the
        // present and total counts.
        double pct = att.optDouble("attendance_percentage", 0.0);
        int present = att.optInt("present_count", 0);
        int absent = att.optInt("absent_count", 0);
        int total = att.optInt("total_sessions", 0);

        // "%.0f%%" rounds to a whole number and appends a literal percent sign, so 87.5 becomes
        // "88%".
        tvAttendancePct.setText(String.format(Locale.getDefault(), "%.0f%%", pct));
        tvAttPresentDays.setText("Present: " + present + " days");
        tvAttAbsentDays.setText("Absent: " + absent + " days");
        tvAttTotalDays.setText("Total Sessions: " + total);
    }

    private void renderReceipts(JSONArray receipts) {
        // Clearing first keeps a refresh from appending a second copy of every row.
        containerStudentReceipts.removeAllViews();
        if (receipts == null || receipts.length() == 0) {
            TextView tv = new TextView(this);
            tv.setText("No fee receipts found.");
            tv.setTextColor(getResources().getColor(R.color.text_muted));
            tv.setPadding(8, 8, 8, 8);
            containerStudentReceipts.addView(tv);
            return;
        }

        for (int i = 0; i < receipts.length(); i++) {
            JSONObject r = receipts.optJSONObject(i);
            // Array entries that are not JSON objects are skipped silently, so the list may show
            // fewer rows than the array's length.
            if (r == null)
                continue;

            // Passing the container as parent with attachToRoot false gives the row the
            // container's layout params; the row is attached explicitly by addView at the end of
            // the loop.
            View itemView = LayoutInflater.from(this).inflate(R.layout.item_fee_receipt, containerStudentReceipts,
                    false);

            TextView tvName = itemView.findViewById(R.id.tvReceiptStudentName);
            TextView tvNumber = itemView.findViewById(R.id.tvReceiptNumber);
            TextView tvAmount = itemView.findViewById(R.id.tvReceiptAmount);
            TextView tvMode = itemView.findViewById(R.id.tvReceiptMode);
            TextView tvDate = itemView.findViewById(R.id.tvReceiptDate);
            MaterialButton btnView = itemView.findViewById(R.id.btnViewReceipt);

            tvName.setText("Fee Receipt");
            tvNumber.setText("Receipt #" + r.optString("receipt_no", ""));
            // The row rounds the amount to whole units, while the dialog from showReceiptModal
            // shows two decimals of the same value.
            tvAmount.setText("₹" + String.format(Locale.getDefault(), "%,.0f", r.optDouble("amount_paid", 0.0)));
            tvMode.setText(r.optString("payment_mode", "Cash"));
            tvDate.setText("Date: " + r.optString("payment_date", ""));

            // r is declared inside the loop body, so each button's lambda captures its own receipt
            // object.
            btnView.setOnClickListener(view -> showReceiptModal(r));

            containerStudentReceipts.addView(itemView);
        }
    }

    private void renderHomework(JSONArray homework) {
        // Same clear-then-fill pattern as renderReceipts, for the same reason.
        containerStudentHomework.removeAllViews();
        if (homework == null || homework.length() == 0) {
            TextView tv = new TextView(this);
            tv.setText("No pending homework assignments.");
            tv.setTextColor(getResources().getColor(R.color.text_muted));
            tv.setPadding(8, 8, 8, 8);
            containerStudentHomework.addView(tv);
            return;
        }

        for (int i = 0; i < homework.length(); i++) {
            JSONObject hw = homework.optJSONObject(i);
            if (hw == null)
                continue;

            View itemView = LayoutInflater.from(this).inflate(R.layout.item_student_homework, containerStudentHomework,
                    false);

            TextView tvSubject = itemView.findViewById(R.id.tvHwSubject);
            TextView tvDueDate = itemView.findViewById(R.id.tvHwDueDate);
            TextView tvStatus = itemView.findViewById(R.id.tvHwStatus);
            TextView tvTitle = itemView.findViewById(R.id.tvHwTitle);
            TextView tvDescription = itemView.findViewById(R.id.tvHwDescription);

            tvSubject.setText(hw.optString("subject", "General"));
            tvDueDate.setText("Due: " + hw.optString("due_date", ""));
            tvTitle.setText(hw.optString("title", "Homework"));
            tvDescription.setText(hw.optString("description", ""));

            // A missing status defaults to "pending". Only "submitted" or "graded", in any letter
            // case, get the green Submitted pill, and every other value gets the red Pending pill.
            String status = hw.optString("submission_status", "pending");
            if ("submitted".equalsIgnoreCase(status) || "graded".equalsIgnoreCase(status)) {
                tvStatus.setText("Submitted");
                tvStatus.setBackgroundResource(R.drawable.bg_pill_green);
                tvStatus.setTextColor(getResources().getColor(R.color.accent_dark));
            } else {
                tvStatus.setText("Pending");
                tvStatus.setBackgroundResource(R.drawable.bg_pill_red);
                tvStatus.setTextColor(getResources().getColor(R.color.danger));
            }

            containerStudentHomework.addView(itemView);
        }
    }

    /**
     * The dialog reads its fields from the same JSON object as the row and uses the same defaults,
     * so row and dialog agree on receipt number, mode and date.
     */
    private void showReceiptModal(JSONObject r) {
        String receiptNo = r.optString("receipt_no", "");
        double amount = r.optDouble("amount_paid", 0.0);
        String mode = r.optString("payment_mode", "Cash");
        String date = r.optString("payment_date", "");
        String remarks = r.optString("remarks", "Tuition Fee");

        // Two decimals here, for example 1500 shows as "1,500.00" in an English locale, using the
        // device locale like the rest of the screen.
        String msg = "Receipt #: " + receiptNo +
                "\nAmount Paid: ₹" + String.format(Locale.getDefault(), "%,.2f", amount) +
                "\nMode: " + mode +
                "\nDate: " + date +
                "\nNote: " + remarks;

        new AlertDialog.Builder(this)
                .setTitle("Official Fee Receipt")
                .setMessage(msg)
                .setPositiveButton("Share Receipt", (d, w) -> {
                    // Open the system share sheet with the receipt text
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The shared text is the dialog message with a "FEE RECEIPT" heading line, so
                    // what the user sees and what they share match.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "FEE RECEIPT\n" + msg);
                    // Wrapping in createChooser shows the app picker every time rather than
                    // reusing a default share target.
                    startActivity(Intent.createChooser(shareIntent, "Share"));
                })
                .setNegativeButton("Close", null)
                .show();
    }
}
