/*
 * Checks the rules the app's flows rest on. These are the required sign-in fields and the server's
 * refusal, the student search filter and due badges, and the empty-section placeholders. They also
 * cover marking everyone present and the amount checks on the collect-fee and admission forms.
 * Each test signs in or stores a session first, then drives one screen and reads back errors,
 * labels and toasts.
 */
package com.selvezo.app;

import static com.selvezo.app.Screens.await;
import static com.selvezo.app.Screens.row;
import static com.selvezo.app.Screens.signIn;
import static com.selvezo.app.Screens.start;
import static com.selvezo.app.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules that the jobs rest on: field checks, the search filter, badges, pills and statuses. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void signInNeedsBothFieldsAndShowsTheServersRefusal() {
        LoginActivity login = Screens.launch();
        EditText email = login.findViewById(R.id.etEmail);
        EditText password = login.findViewById(R.id.etPassword);
        // With both fields empty, only the email error is asserted; the password check comes after
        // the email is filled in.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Email is required", email.getError().toString());

        email.setText("coaching@demo.example");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Password is required", password.getError().toString());

        password.setText("wrong password");
        login.findViewById(R.id.btnLogin).performClick();
        View error = login.findViewById(R.id.tvError);
        // The refusal arrives asynchronously, so the test waits for the error label to show.
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Invalid email or password", text(login.getWindow().getDecorView(), R.id.tvError));
        // After a refusal the button is enabled again and no screen has been started, so the user
        // can retry.
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void searchMatchesNameRollNumberOrPhoneAndBadgesTellDueFromPaid() {
        Activity main = signIn(R.id.btnDemoCoaching);
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_students);
        RecyclerView list = main.findViewById(R.id.rvStudents);
        await(() -> list.getAdapter().getItemCount() >= 4);
        EditText search = main.findViewById(R.id.etSearchStudent);
        // Each case pairs a query with its expected count. Surrounding spaces are trimmed and case
        // is ignored ("  PRIYA "). Part of a roll number matches ("b20" gives two), and so does
        // part of a phone number ("98765").
        String[][] cases = {{"  PRIYA ", "1"}, {"b20", "2"}, {"98765", "1"}, {"nobody", "0"}};
        for (String[] c : cases) {
            search.setText(c[0]);
            // The query doubles as the failure message, naming the case that broke.
            assertEquals(c[0], c[1], String.valueOf(list.getAdapter().getItemCount()));
            assertEquals("Total Students: " + c[1], text(main.getWindow().getDecorView(), R.id.tvStudentCount));
        }

        search.setText("Rohan");
        View rohan = row(list, 0);
        assertEquals("RG", text(rohan, R.id.tvAvatar));
        // A student with nothing due gets "Paid In Full" instead of an amount.
        assertEquals("Paid In Full", text(rohan, R.id.tvDueBadge));
        search.setText("Kavya");
        assertEquals("₹19,000 Due", text(row(list, 0), R.id.tvDueBadge));
    }

    @Test
    public void emptyStudentSectionsShowTheirPlaceholders() throws Exception {
        Activity login = Screens.launch();
        new SessionManager(login).saveUserSession(new JSONObject()
                .put("name", "Kavya Nair").put("role", "student").put("coaching_id", 1).put("student_id", 4), "");
        // Kavya, student 4, is stored as the signed-in student directly. Her home is expected to
        // have neither receipts nor homework.
        Activity home = start(new Intent(login, StudentMainActivity.class));
        LinearLayout receipts = home.findViewById(R.id.containerStudentReceipts);
        // Waits for the profile to load before checking the two placeholders.
        await(() -> !text(home.getWindow().getDecorView(), R.id.tvStudentNetFee).isEmpty());
        assertEquals("No fee receipts found.", ((TextView) receipts.getChildAt(0)).getText().toString());
        LinearLayout homework = home.findViewById(R.id.containerStudentHomework);
        assertEquals(1, homework.getChildCount());
        assertEquals("No pending homework assignments.", ((TextView) homework.getChildAt(0)).getText().toString());
    }

    @Test
    public void markAllPresentOverridesEveryRow() {
        Activity main = signIn(R.id.btnDemoCoaching);
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_attendance);
        RecyclerView list = main.findViewById(R.id.rvAttendance);
        // Moves two rows away from Present so the button has something to override.
        row(list, 0).findViewById(R.id.rbAbsent).performClick();
        row(list, 1).findViewById(R.id.rbLate).performClick();
        main.findViewById(R.id.btnMarkAllPresent).performClick();
        assertEquals("Marked all present", ShadowToast.getTextOfLatestToast());
        // The rows update asynchronously, so the check waits until both show Present.
        await(() -> ((RadioButton) row(list, 0).findViewById(R.id.rbPresent)).isChecked()
                && ((RadioButton) row(list, 1).findViewById(R.id.rbPresent)).isChecked());
    }

    @Test
    public void collectFeeRefusesEmptyNonNumericAndNonPositiveAmounts() {
        signIn(R.id.btnDemoCoaching);
        Activity collect = start(new Intent(RuntimeEnvironment.getApplication(), CollectFeeActivity.class));
        await(() -> ((Spinner) collect.findViewById(R.id.spinnerStudent)).getCount() > 0);
        EditText amount = collect.findViewById(R.id.etAmount);
        // Each amount paired with the error it should get. A negative number has its own message
        // here, unlike the admission form's "Invalid amount".
        String[][] cases = {{"", "Enter amount to collect"}, {"abc", "Invalid amount"}, {"-5", "Amount must be greater than 0"}};
        for (String[] c : cases) {
            amount.setText(c[0]);
            collect.findViewById(R.id.btnSubmitFee).performClick();
            assertEquals(c[1], amount.getError().toString());
        }
        // None of the refused amounts started a submission: the button stays enabled and no
        // receipt dialog appears.
        assertTrue(collect.findViewById(R.id.btnSubmitFee).isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void admissionFormChecksTheNameAndTheFees() {
        signIn(R.id.btnDemoCoaching);
        Activity add = start(new Intent(RuntimeEnvironment.getApplication(), AddStudentActivity.class));
        await(() -> ((Spinner) add.findViewById(R.id.spinnerCourse)).getCount() > 0
                && ((Spinner) add.findViewById(R.id.spinnerBatch)).getCount() > 0);
        // An empty name is refused before any fee field is read.
        add.findViewById(R.id.btnSubmitAdmission).performClick();
        assertEquals("Enter student name", ((EditText) add.findViewById(R.id.etName)).getError().toString());

        ((EditText) add.findViewById(R.id.etName)).setText("Ishaan Rao");
        // Traced through readAmount and the checks after it: an empty required total gives "Enter
        // the total fee", and "x" as a discount is not a number. A discount of 6000 exceeds the
        // total of 5000, and 4500 exceeds the net 5000 - 1000 = 4000.
        String[][] cases = {
            // total fee, discount, initial payment, and the error on the refused field
            {"", "", "", "Enter the total fee"},
            {"5000", "x", "", "Invalid amount"},
            {"5000", "6000", "", "Discount cannot exceed the total fee"},
            {"5000", "1000", "4500", "Initial payment cannot exceed the net fee"},
        };
        // The field expected to carry the error in each case, in the same order as the cases.
        int[] refused = {R.id.etTotalFee, R.id.etDiscount, R.id.etDiscount, R.id.etInitialPayment};
        for (int i = 0; i < cases.length; i++) {
            ((EditText) add.findViewById(R.id.etTotalFee)).setText(cases[i][0]);
            ((EditText) add.findViewById(R.id.etDiscount)).setText(cases[i][1]);
            ((EditText) add.findViewById(R.id.etInitialPayment)).setText(cases[i][2]);
            add.findViewById(R.id.btnSubmitAdmission).performClick();
            EditText field = add.findViewById(refused[i]);
            assertEquals(cases[i][3], field.getError().toString());
            // Clears the error so the next case is judged on its own.
            field.setError(null);
        }
        // None of the cases was accepted, so the form is still open.
        assertFalse(add.isFinishing());
    }
}
