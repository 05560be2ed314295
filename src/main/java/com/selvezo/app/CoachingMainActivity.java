/*
 * Runs the owner's dashboard screen for one coaching institute. It loads dashboard stats with
 * recent receipts, students, fee collections and batches from the server, each request keyed by
 * the session's coaching id. Results show in four ViewFlipper pages, switched by a bottom
 * navigation bar. loadAllData fires four independent GET requests. Each callback refills its own
 * backing list in place and notifies the adapter that shares that list. Student search filters a
 * local copy, attendance statuses are edited in the attendance adapter's map and posted back as
 * one JSON body, and adding students and collecting fees open other activities.
 */
package com.selvezo.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CoachingMainActivity.java - The main Coaching Owner Dashboard.
 * Features local client-side search filtering, batch attendance management,
 * and tabs for students and fee collections.
 */
public class CoachingMainActivity extends AppCompatActivity {

    private SessionManager sessionManager;
    /**
     * Read once in onCreate; every request URL and the attendance body carry it.
     */
    private int coachingId;

    private TextView tvCoachingTitle, tvOwnerSubtitle;
    private TextView tvStatStudents, tvStatTodayFee, tvStatMonthFee, tvStatPendingDue;
    private LinearLayout containerRecentFees;
    private ViewFlipper viewFlipper;
    private SwipeRefreshLayout swipeRefresh;

    // Students Directory Components
    private EditText etSearchStudent;
    private TextView tvStudentCount;
    private RecyclerView rvStudents;
    private StudentAdapter studentAdapter;
    /**
     * Server copy of the students, refilled only by loadStudents; filteredStudentList is derived
     * from it by filterStudents.
     */
    private final List<JSONObject> fullStudentList = new ArrayList<>();
    /**
     * StudentAdapter holds this same list object, so it must be changed in place (clear/add) and
     * never reassigned, or the adapter would keep showing the old list.
     */
    private final List<JSONObject> filteredStudentList = new ArrayList<>();

    // Fees Directory Components
    private RecyclerView rvFees;
    private FeeAdapter feeAdapter;
    /**
     * The same object FeeAdapter renders; loadFees clears and refills it in place.
     */
    private final List<JSONObject> feeList = new ArrayList<>();

    // Attendance Management Components
    private Spinner spinnerAttendanceBatch;
    private TextView tvAttendanceDate;
    private RecyclerView rvAttendance;
    private AttendanceAdapter attendanceAdapter;
    /**
     * Shared with AttendanceAdapter; it holds only the students of the batch last loaded.
     */
    private final List<JSONObject> attendanceStudentList = new ArrayList<>();
    /**
     * Filled in the same loop as the spinner's names, and only with non-null objects, so spinner
     * position i is batchList index i.
     */
    private final List<JSONObject> batchList = new ArrayList<>();
    /**
     * 0 means no batch; loadBatchAttendance and saveAttendance both refuse any id at or below 0.
     */
    private int selectedBatchId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coaching_main);

        sessionManager = new SessionManager(this);
        coachingId = sessionManager.getCoachingId();

        // initViews must run first: setupSearch uses etSearchStudent, and loadAllData uses
        // swipeRefresh and the adapters that initViews creates.
        initViews();
        setupBottomNav();
        setupSearch();

        // onResume also calls loadAllData and runs after onCreate, so on a fresh start each
        // request is issued twice.
        loadAllData();
    }

    private void initViews() {
        tvCoachingTitle = findViewById(R.id.tvCoachingTitle);
        tvOwnerSubtitle = findViewById(R.id.tvOwnerSubtitle);
        tvStatStudents = findViewById(R.id.tvStatStudents);
        tvStatTodayFee = findViewById(R.id.tvStatTodayFee);
        tvStatMonthFee = findViewById(R.id.tvStatMonthFee);
        tvStatPendingDue = findViewById(R.id.tvStatPendingDue);
        containerRecentFees = findViewById(R.id.containerRecentFees);

        // Title and greeting come from the session and are set only here, not on refresh.
        tvCoachingTitle.setText(sessionManager.getInstituteName());
        tvOwnerSubtitle.setText("Welcome, " + sessionManager.getName());

        viewFlipper = findViewById(R.id.viewFlipper);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        // Pull-to-refresh and the toolbar button below both reload all four sources.
        swipeRefresh.setOnRefreshListener(this::loadAllData);

        ImageButton btnRefresh = findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(v -> loadAllData());

        ImageButton btnLogout = findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle("Logout")
                    .setMessage("Are you sure you want to sign out?")
                    .setPositiveButton("Logout", (dialog, which) -> sessionManager.logout())
                    .setNegativeButton("Cancel", null)
                    .show();
        });

        // Quick action buttons
        MaterialButton btnQuickAddStudent = findViewById(R.id.btnQuickAddStudent);
        btnQuickAddStudent.setOnClickListener(v -> openAddStudent());

        MaterialButton btnQuickCollectFee = findViewById(R.id.btnQuickCollectFee);
        // A student id of 0 makes openCollectFee add no extras, so the fee screen opens with no
        // student chosen.
        btnQuickCollectFee.setOnClickListener(v -> openCollectFee(0, ""));

        MaterialButton btnCollectFeeTab = findViewById(R.id.btnCollectFeeTab);
        btnCollectFeeTab.setOnClickListener(v -> openCollectFee(0, ""));

        FloatingActionButton fabAddStudent = findViewById(R.id.fabAddStudent);
        fabAddStudent.setOnClickListener(v -> openAddStudent());

        // Students List showcase
        etSearchStudent = findViewById(R.id.etSearchStudent);
        tvStudentCount = findViewById(R.id.tvStudentCount);
        rvStudents = findViewById(R.id.rvStudents);
        rvStudents.setLayoutManager(new LinearLayoutManager(this));
        studentAdapter = new StudentAdapter(filteredStudentList);
        rvStudents.setAdapter(studentAdapter);

        // Fees List showcase
        rvFees = findViewById(R.id.rvFees);
        rvFees.setLayoutManager(new LinearLayoutManager(this));
        feeAdapter = new FeeAdapter(feeList);
        rvFees.setAdapter(feeAdapter);

        // Attendance showcase
        spinnerAttendanceBatch = findViewById(R.id.spinnerAttendanceBatch);
        tvAttendanceDate = findViewById(R.id.tvAttendanceDate);
        // Set only here, so the attendance date stays the day the activity was created, even
        // across onResume; the yyyy-MM-dd text is sent as-is in the attendance URL and the save
        // body.
        String todayStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        tvAttendanceDate.setText(todayStr);

        rvAttendance = findViewById(R.id.rvAttendance);
        rvAttendance.setLayoutManager(new LinearLayoutManager(this));
        attendanceAdapter = new AttendanceAdapter(attendanceStudentList);
        rvAttendance.setAdapter(attendanceAdapter);

        MaterialButton btnMarkAllPresent = findViewById(R.id.btnMarkAllPresent);
        btnMarkAllPresent.setOnClickListener(v -> {
            // Overwrites the status of every student in the current list, including rows not yet
            // bound; nothing is saved until the save button is tapped.
            attendanceAdapter.markAllPresent();
            Toast.makeText(this, "Marked all present", Toast.LENGTH_SHORT).show();
        });

        MaterialButton btnSaveAttendance = findViewById(R.id.btnSaveAttendance);
        btnSaveAttendance.setOnClickListener(v -> saveAttendance());
    }

    private void setupBottomNav() {
        BottomNavigationView bottomNav = findViewById(R.id.bottomNav);
        FloatingActionButton fabAddStudent = findViewById(R.id.fabAddStudent);

        // The child index is the page's position inside the ViewFlipper. The add-student FAB shows
        // on dashboard and students and hides on fees and attendance. Returning false for any
        // other id leaves the selection unchanged.
        bottomNav.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.nav_dashboard) {
                viewFlipper.setDisplayedChild(0);
                fabAddStudent.show();
                return true;
            } else if (itemId == R.id.nav_students) {
                viewFlipper.setDisplayedChild(1);
                fabAddStudent.show();
                return true;
            } else if (itemId == R.id.nav_fees) {
                viewFlipper.setDisplayedChild(2);
                fabAddStudent.hide();
                return true;
            } else if (itemId == R.id.nav_attendance) {
                viewFlipper.setDisplayedChild(3);
                fabAddStudent.hide();
                return true;
            }
            return false;
        });
    }

    private void setupSearch() {
        etSearchStudent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke; it needs no network call because it works on
                // fullStudentList.
                filterStudents(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Lowercases and trims the query, so " 98 " becomes "98" and matches a phone "9876…" or a roll
     * "a98". An empty query shows everyone. Otherwise a student is kept if the query is a
     * substring of name, roll_no or phone. The count label shows the filtered size, not the total.
     */
    private void filterStudents(String query) {
        filteredStudentList.clear();
        String q = query.toLowerCase(Locale.getDefault()).trim();
        if (q.isEmpty()) {
            filteredStudentList.addAll(fullStudentList);
        } else {
            for (JSONObject s : fullStudentList) {
                String name = s.optString("name", "").toLowerCase(Locale.getDefault());
                String roll = s.optString("roll_no", "").toLowerCase(Locale.getDefault());
                String phone = s.optString("phone", "").toLowerCase(Locale.getDefault());
                if (name.contains(q) || roll.contains(q) || phone.contains(q)) {
                    filteredStudentList.add(s);
                }
            }
        }
        tvStudentCount.setText("Total Students: " + filteredStudentList.size());
        studentAdapter.notifyDataSetChanged();
    }

    private void loadAllData() {
        // Only the dashboard callback turns the spinner off, on success or error, so it can stop
        // while the other three requests are still running.
        swipeRefresh.setRefreshing(true);
        loadDashboard();
        loadStudents();
        loadFees();
        loadBatches();
    }

    private void loadDashboard() {
        // On success, missing "stats" leaves the previous numbers on screen; the recent list below
        // is still rebuilt.
        ApiClient.get("dashboard?coaching_id=" + coachingId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                JSONObject stats = response.optJSONObject("stats");
                if (stats != null) {
                    tvStatStudents.setText(String.valueOf(stats.optInt("total_students", 0)));
                    // "%,.0f" rounds to whole units and groups thousands, e.g. 12345.6 gives
                    // "12,346" in an English locale; the grouping sign follows the device locale.
                    tvStatTodayFee.setText("₹" + String.format(Locale.getDefault(), "%,.0f", stats.optDouble("today_collection", 0.0)));
                    tvStatMonthFee.setText("₹" + String.format(Locale.getDefault(), "%,.0f", stats.optDouble("month_collection", 0.0)));
                    tvStatPendingDue.setText("₹" + String.format(Locale.getDefault(), "%,.0f", stats.optDouble("total_pending_dues", 0.0)));
                }

                // Cleared before re-adding so repeated refreshes do not stack receipts; an absent
                // or empty array leaves the section empty.
                containerRecentFees.removeAllViews();
                JSONArray recent = response.optJSONArray("recent_collections");
                if (recent != null && recent.length() > 0) {
                    // Shows at most the first five entries the server returns.
                    int count = Math.min(recent.length(), 5);
                    for (int i = 0; i < count; i++) {
                        JSONObject r = recent.optJSONObject(i);
                        if (r != null) {
                            // Inflated with attachToRoot false and added explicitly below, so each
                            // row gets the container's layout params without being attached twice.
                            View itemView = LayoutInflater.from(CoachingMainActivity.this).inflate(R.layout.item_fee_receipt, containerRecentFees, false);

                            TextView tvName = itemView.findViewById(R.id.tvReceiptStudentName);
                            TextView tvNumber = itemView.findViewById(R.id.tvReceiptNumber);
                            TextView tvAmount = itemView.findViewById(R.id.tvReceiptAmount);
                            TextView tvMode = itemView.findViewById(R.id.tvReceiptMode);
                            TextView tvDate = itemView.findViewById(R.id.tvReceiptDate);
                            MaterialButton btnView = itemView.findViewById(R.id.btnViewReceipt);

                            tvName.setText(r.optString("student_name", "Student"));
                            tvNumber.setText("Receipt #" + r.optString("receipt_no", ""));
                            tvAmount.setText("₹" + String.format(Locale.getDefault(), "%,.0f", r.optDouble("amount_paid", 0.0)));
                            tvMode.setText(r.optString("payment_mode", "Cash"));
                            tvDate.setText("Date: " + r.optString("payment_date", ""));

                            // r is a fresh variable per iteration, so each button opens its own
                            // receipt.
                            btnView.setOnClickListener(v -> showReceiptDialog(r));
                            containerRecentFees.addView(itemView);
                        }
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void loadStudents() {
        ApiClient.get("students?coaching_id=" + coachingId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Cleared only after a successful response; on error the previous list stays and a
                // toast shows the message.
                fullStudentList.clear();
                JSONArray arr = response.optJSONArray("students");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        if (obj != null) {
                            fullStudentList.add(obj);
                        }
                    }
                }
                // Reapplies whatever query is already typed, so a refresh keeps the user's current
                // filter.
                filterStudents(etSearchStudent.getText().toString());
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(CoachingMainActivity.this, "Failed to load students: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadFees() {
        ApiClient.get("fees?coaching_id=" + coachingId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Failures are ignored, so the previous fee list stays visible.
                feeList.clear();
                JSONArray arr = response.optJSONArray("collections");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        if (obj != null) {
                            feeList.add(obj);
                        }
                    }
                }
                feeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String errorMessage) {}
        });
    }

    private void loadBatches() {
        ApiClient.get("batches?coaching_id=" + coachingId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Rebuilds the spinner adapter and listener on every refresh; batchList and names
                // are reset together so their indexes stay aligned.
                batchList.clear();
                List<String> names = new ArrayList<>();
                JSONArray arr = response.optJSONArray("batches");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        if (obj != null) {
                            batchList.add(obj);
                            names.add(obj.optString("batch_name", "Batch"));
                        }
                    }
                }

                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(CoachingMainActivity.this, android.R.layout.simple_spinner_dropdown_item, names);
                spinnerAttendanceBatch.setAdapter(spinnerAdapter);
                spinnerAttendanceBatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Guards the lookup in case a position has no matching batch.
                        if (position < batchList.size()) {
                            // A batch without "id" gives 0, which loadBatchAttendance then skips.
                            selectedBatchId = batchList.get(position).optInt("id", 0);
                            loadBatchAttendance();
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                // Selects the first batch directly and loads its sheet; with no batches,
                // selectedBatchId keeps its previous value.
                if (!batchList.isEmpty()) {
                    selectedBatchId = batchList.get(0).optInt("id", 0);
                    loadBatchAttendance();
                }
            }

            @Override
            public void onError(String errorMessage) {}
        });
    }

    private void loadBatchAttendance() {
        if (selectedBatchId <= 0) return;
        // The date comes from the label, so it is always the yyyy-MM-dd text set in initViews.
        String date = tvAttendanceDate.getText().toString();
        ApiClient.get("attendance?coaching_id=" + coachingId + "&batch_id=" + selectedBatchId + "&date=" + date, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Replaces the rows, but the adapter's status map is not cleared, so statuses
                // chosen earlier for the same student id are kept and win over the server's value.
                attendanceStudentList.clear();
                JSONArray arr = response.optJSONArray("students");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        if (obj != null) {
                            attendanceStudentList.add(obj);
                        }
                    }
                }
                attendanceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String errorMessage) {}
        });
    }

    private void saveAttendance() {
        // Without a batch there is no sheet to save, so the request is not sent.
        if (selectedBatchId <= 0) {
            Toast.makeText(this, "Please select a batch first.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("coaching_id", coachingId);
            body.put("batch_id", selectedBatchId);
            body.put("date", tvAttendanceDate.getText().toString());

            // Keys are stringified because JSON object keys must be strings, e.g.
            // {"17":"present","23":"late"}. Only the students of the list on screen are sent, so
            // choices kept from a batch viewed earlier are not saved under this one; a null status
            // (a row never bound) adds no key.
            JSONObject recordsObj = new JSONObject();
            Map<Integer, String> records = attendanceAdapter.getAttendanceRecords();
            for (JSONObject s : attendanceStudentList) {
                int id = s.optInt("id", 0);
                // A student without "id" is sent under key "0".
                recordsObj.put(String.valueOf(id), records.get(id));
            }
            body.put("records", recordsObj);

            // The toast reports the server's answer; the on-screen statuses are not reloaded
            // afterwards.
            ApiClient.post("attendance/mark", body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Toast.makeText(CoachingMainActivity.this, "Attendance saved successfully!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String errorMessage) {
                    Toast.makeText(CoachingMainActivity.this, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            // Catches failures while building the body, such as a JSONException from put; network
            // failures arrive through onError instead.
            Toast.makeText(this, "Error preparing attendance.", Toast.LENGTH_SHORT).show();
        }
    }

    private void openAddStudent() {
        Intent intent = new Intent(this, AddStudentActivity.class);
        startActivity(intent);
    }

    /**
     * Extras are added only for a positive id, so callers pass 0 and "" to open the fee screen
     * with no student chosen.
     */
    private void openCollectFee(int studentId, String studentName) {
        Intent intent = new Intent(this, CollectFeeActivity.class);
        if (studentId > 0) {
            intent.putExtra("student_id", studentId);
            intent.putExtra("student_name", studentName);
        }
        startActivity(intent);
    }

    /**
     * Reads the same receipt fields as the list rows, with the same defaults, plus "remarks",
     * which defaults to "Tuition Fee".
     */
    private void showReceiptDialog(JSONObject r) {
        String receiptNo = r.optString("receipt_no", "");
        String studentName = r.optString("student_name", "Student");
        double amount = r.optDouble("amount_paid", 0.0);
        String mode = r.optString("payment_mode", "Cash");
        String date = r.optString("payment_date", "");
        String remarks = r.optString("remarks", "Tuition Fee");

        // Uses two decimals, unlike the whole-number list rows, e.g. 1500 shows as "1,500.00" in
        // an English locale.
        String message = "Receipt #: " + receiptNo + "\n" +
                "Student: " + studentName + "\n" +
                "Amount: ₹" + String.format(Locale.getDefault(), "%,.2f", amount) + "\n" +
                "Payment Mode: " + mode + "\n" +
                "Date: " + date + "\n" +
                "Note: " + remarks;

        new AlertDialog.Builder(this)
                .setTitle("Official Fee Receipt")
                .setMessage(message)
                .setPositiveButton("Share Receipt", (dialog, which) -> {
                    // Shares plain text through the system chooser, prefixing the institute name
                    // to the same text the dialog shows.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Fee Receipt " + receiptNo);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "FEE RECEIPT - " + sessionManager.getInstituteName() + "\n" + message);
                    startActivity(Intent.createChooser(shareIntent, "Share Receipt"));
                })
                .setNegativeButton("Close", null)
                .show();
    }

    // Inner Adapter for students
    private class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.ViewHolder> {
        /**
         * Holds filteredStudentList itself, so filterStudents' in-place changes plus
         * notifyDataSetChanged are enough to refresh.
         */
        private final List<JSONObject> list;
        public StudentAdapter(List<JSONObject> list) { this.list = list; }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_student, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            JSONObject s = list.get(position);
            String name = s.optString("name", "Student");
            String roll = s.optString("roll_no", "-");
            String batch = s.optString("batch_name", "");
            String course = s.optString("course_name", "");
            String phone = s.optString("phone", "");
            // A missing or non-numeric due reads as 0.0 and so shows as "Paid In Full".
            double due = s.optDouble("pending_due", 0.0);
            int studentId = s.optInt("id", 0);

            holder.tvStudentName.setText(name);
            holder.tvStudentMeta.setText("Roll #" + roll + " • " + batch + " (" + course + ")");
            holder.tvPhone.setText("Phone: " + phone);

            // Initials Avatar
            if (!name.isEmpty()) {
                // Splits on runs of whitespace, ignoring it at the ends, and uses the first letter
                // of the first two words, e.g. "alpha  beta gamma" gives "AB". A one-word name
                // gives one letter.
                String[] parts = name.trim().split("\\s+");
                String initials = "";
                if (parts.length > 1) {
                    initials += parts[0].charAt(0) + "" + parts[1].charAt(0);
                } else {
                    initials += name.charAt(0);
                }
                holder.tvAvatar.setText(initials.toUpperCase());
            }

            // Tag due balance
            if (due > 0) {
                holder.tvDueBadge.setText("₹" + String.format(Locale.getDefault(), "%,.0f", due) + " Due");
                holder.tvDueBadge.setBackgroundResource(R.drawable.bg_pill_red);
                holder.tvDueBadge.setTextColor(getResources().getColor(R.color.danger));
            } else {
                holder.tvDueBadge.setText("Paid In Full");
                holder.tvDueBadge.setBackgroundResource(R.drawable.bg_pill_green);
                holder.tvDueBadge.setTextColor(getResources().getColor(R.color.accent_dark));
            }

            // Dialer click
            holder.btnCall.setOnClickListener(v -> {
                if (!phone.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                    startActivity(intent);
                }
            });

            // Open Fee Payment
            holder.btnCollectFee.setOnClickListener(v -> openCollectFee(studentId, name));
        }

        @Override
        public int getItemCount() { return list.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvAvatar, tvStudentName, tvStudentMeta, tvPhone, tvDueBadge;
            ImageButton btnCall;
            MaterialButton btnCollectFee;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvAvatar = itemView.findViewById(R.id.tvAvatar);
                tvStudentName = itemView.findViewById(R.id.tvStudentName);
                tvStudentMeta = itemView.findViewById(R.id.tvStudentMeta);
                tvPhone = itemView.findViewById(R.id.tvPhone);
                tvDueBadge = itemView.findViewById(R.id.tvDueBadge);
                btnCall = itemView.findViewById(R.id.btnCall);
                btnCollectFee = itemView.findViewById(R.id.btnCollectFeeItem);
            }
        }
    }

    // Inner Adapter for fees
    private class FeeAdapter extends RecyclerView.Adapter<FeeAdapter.ViewHolder> {
        /**
         * Holds feeList itself; loadFees changes it in place and then notifies.
         */
        private final List<JSONObject> list;
        public FeeAdapter(List<JSONObject> list) { this.list = list; }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fee_receipt, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            JSONObject r = list.get(position);
            holder.tvStudentName.setText(r.optString("student_name", "Student"));
            holder.tvNumber.setText("Receipt #" + r.optString("receipt_no", ""));
            holder.tvAmount.setText("₹" + String.format(Locale.getDefault(), "%,.0f", r.optDouble("amount_paid", 0.0)));
            holder.tvMode.setText(r.optString("payment_mode", "Cash"));
            holder.tvDate.setText("Date: " + r.optString("payment_date", ""));
            // Each row opens the same receipt dialog used by the dashboard's recent list.
            holder.btnView.setOnClickListener(v -> showReceiptDialog(r));
        }

        @Override
        public int getItemCount() { return list.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvStudentName, tvNumber, tvAmount, tvMode, tvDate;
            MaterialButton btnView;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvStudentName = itemView.findViewById(R.id.tvReceiptStudentName);
                tvNumber = itemView.findViewById(R.id.tvReceiptNumber);
                tvAmount = itemView.findViewById(R.id.tvReceiptAmount);
                tvMode = itemView.findViewById(R.id.tvReceiptMode);
                tvDate = itemView.findViewById(R.id.tvReceiptDate);
                btnView = itemView.findViewById(R.id.btnViewReceipt);
            }
        }
    }

    // Inner Adapter for Attendance
    private class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.ViewHolder> {
        private final List<JSONObject> list;
        /**
         * Student id to status, filled on first bind and changed by the radios and markAllPresent.
         * It is never cleared, so it outlives batch changes; students without an id share key 0.
         */
        private final Map<Integer, String> statusMap = new HashMap<>();

        public AttendanceAdapter(List<JSONObject> list) { this.list = list; }

        public void markAllPresent() {
            for (JSONObject s : list) {
                statusMap.put(s.optInt("id", 0), "present");
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the live map, not a copy, so saveAttendance reads the statuses as they are at
         * the moment of the tap.
         */
        public Map<Integer, String> getAttendanceRecords() {
            return statusMap;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attendance_student, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Reads from the shared attendanceStudentList, so a row shows the batch last loaded.
            JSONObject s = list.get(position);
            int studentId = s.optInt("id", 0);
            String name = s.optString("name", "Student");
            String roll = s.optString("roll_no", "-");
            String currentStatus = s.optString("attendance_status", "present");

            // Seeds the map from the server's status only the first time a student is bound; later
            // binds, including after a reload, keep the map's value. An empty status becomes
            // "present".
            if (!statusMap.containsKey(studentId)) {
                statusMap.put(studentId, !currentStatus.isEmpty() ? currentStatus : "present");
            }

            holder.tvName.setText(name);
            holder.tvRoll.setText("Roll: " + roll);

            String selected = statusMap.get(studentId);
            // The recycled holder's old listener still points at its previous student, so it is
            // removed before setChecked; otherwise the programmatic check would write that
            // student's status.
            holder.rgStatus.setOnCheckedChangeListener(null);

            // Any value other than absent or late shows the Present radio, but the map keeps the
            // original string, and that is what saveAttendance sends unless the user changes it.
            if ("absent".equalsIgnoreCase(selected)) {
                holder.rbAbsent.setChecked(true);
            } else if ("late".equalsIgnoreCase(selected)) {
                holder.rbLate.setChecked(true);
            } else {
                holder.rbPresent.setChecked(true);
            }

            // The new listener captures this row's studentId, so taps update only this student.
            holder.rgStatus.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId == R.id.rbAbsent) {
                    statusMap.put(studentId, "absent");
                } else if (checkedId == R.id.rbLate) {
                    statusMap.put(studentId, "late");
                } else {
                    statusMap.put(studentId, "present");
                }
            });
        }

        @Override
        public int getItemCount() { return list.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvName, tvRoll;
            RadioGroup rgStatus;
            RadioButton rbPresent, rbAbsent, rbLate;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvAttStudentName);
                tvRoll = itemView.findViewById(R.id.tvAttRollNo);
                rgStatus = itemView.findViewById(R.id.rgStatus);
                rbPresent = itemView.findViewById(R.id.rbPresent);
                rbAbsent = itemView.findViewById(R.id.rbAbsent);
                rbLate = itemView.findViewById(R.id.rbLate);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads after returning from the add-student or fee screens, so new students and
        // receipts appear.
        loadAllData();
    }
}
