/*
 * Drives each user-facing flow of the app end to end under Robolectric, from signing in through
 * each screen. The tests use the static Screens helpers and wait with await on loads that finish
 * asynchronously. payOneRupee calls ApiClient directly to record payments from outside the
 * screens. Several checks are relative to what the server already held, such as flipping
 * attendance from its current state, measuring changes in counts or totals, or giving a new
 * student a time-based name. This keeps them from depending on data left by earlier runs.
 */
package com.selvezo.app;

import static com.selvezo.app.Screens.await;
import static com.selvezo.app.Screens.nextStarted;
import static com.selvezo.app.Screens.pressDialog;
import static com.selvezo.app.Screens.row;
import static com.selvezo.app.Screens.signIn;
import static com.selvezo.app.Screens.start;
import static com.selvezo.app.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test for each job of the app, from the launcher activity against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Test
    public void signInSavesTheSessionAndRoutesByRole() {
        LoginActivity login = Screens.launch();
        ((EditText) login.findViewById(R.id.etEmail)).setText("student@demo.example");
        ((EditText) login.findViewById(R.id.etPassword)).setText("DEMO_STUDENT_PASSWORD");
        login.findViewById(R.id.btnLogin).performClick();

        // Signing in as a student must start the student home and finish the login screen.
        Intent next = nextStarted(login);
        assertEquals(StudentMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The stored session is read back through a fresh SessionManager on the same context.
        SessionManager session = new SessionManager(login);
        assertTrue(session.isLoggedIn());
        assertEquals("student", session.getRole());
        assertTrue(session.getStudentId() > 0);
    }

    @Test
    public void demoButtonsSignInAsOwnerAndAsStudent() {
        // Each demo button must land on its own role's main screen. The owner's title names the
        // demo institute.
        Activity main = signIn(R.id.btnDemoCoaching);
        assertTrue(main instanceof CoachingMainActivity);
        assertEquals("Demo Coaching Institute", text(main.getWindow().getDecorView(), R.id.tvCoachingTitle));
        assertTrue(signIn(R.id.btnDemoStudent) instanceof StudentMainActivity);
    }

    @Test
    public void dashboardShowsStatsAndSharesARecentReceipt() {
        Activity main = signIn(R.id.btnDemoCoaching);
        LinearLayout recent = main.findViewById(R.id.containerRecentFees);
        RecyclerView fees = main.findViewById(R.id.rvFees);
        RecyclerView students = main.findViewById(R.id.rvStudents);
        // The recent-fees panel, the fees list and the students list fill separately, so the test
        // waits until all three have content before comparing them.
        await(() -> recent.getChildCount() > 0 && fees.getAdapter().getItemCount() > 0
                && students.getAdapter().getItemCount() > 0);

        View screen = main.getWindow().getDecorView();
        assertEquals(String.valueOf(students.getAdapter().getItemCount()), text(screen, R.id.tvStatStudents));
        assertTrue(text(screen, R.id.tvStatTodayFee).startsWith("₹"));
        // The recent panel holds at most five rows: with 7 fees it shows 5, and with 3 fees it
        // shows 3.
        assertEquals(Math.min(5, fees.getAdapter().getItemCount()), recent.getChildCount());

        // Strips the row's "Receipt #" label to get the bare number, which the shared text must
        // carry after "Receipt #: ".
        String receiptNo = text(recent.getChildAt(0), R.id.tvReceiptNumber).replace("Receipt #", "");
        recent.getChildAt(0).findViewById(R.id.btnViewReceipt).performClick();
        // Viewing a receipt opens a dialog whose positive button shares it.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Receipt #: " + receiptNo));
    }

    @Test
    public void studentsTabSearchesCallsAndOpensCollectFee() {
        Activity main = signIn(R.id.btnDemoCoaching);
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_students);
        RecyclerView list = main.findViewById(R.id.rvStudents);
        // At least four students must be present before the search can narrow the list.
        await(() -> list.getAdapter().getItemCount() >= 4);

        ((EditText) main.findViewById(R.id.etSearchStudent)).setText("A102");
        // Typing a roll number filters the list right away, with no wait, to the one matching
        // student, and the count label follows the filter.
        assertEquals("Total Students: 1", text(main.getWindow().getDecorView(), R.id.tvStudentCount));
        View priya = row(list, 0);
        assertEquals("Priya Verma", text(priya, R.id.tvStudentName));

        priya.findViewById(R.id.btnCall).performClick();
        Intent dial = nextStarted(main);
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9123456780", dial.getDataString());

        priya.findViewById(R.id.btnCollectFeeItem).performClick();
        Intent collect = nextStarted(main);
        assertEquals(CollectFeeActivity.class.getName(), collect.getComponent().getClassName());
        // The collect-fee screen gets its preselected student through the student_id extra, and
        // Priya is student 2.
        assertEquals(2, collect.getIntExtra("student_id", 0));
    }

    @Test
    public void feesTabListsCollectionsWithReceiptShare() {
        Activity main = signIn(R.id.btnDemoCoaching);
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_fees);
        View first = row(main.findViewById(R.id.rvFees), 0);
        String receiptNo = text(first, R.id.tvReceiptNumber).replace("Receipt #", "");

        first.findViewById(R.id.btnViewReceipt).performClick();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        Intent share = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        // The share subject repeats the receipt number read from the row.
        assertEquals("Fee Receipt " + receiptNo, share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void attendanceIsSavedReloadedAndCounted() {
        // Read before any change, because the assertion below checks only the difference.
        int absentBefore = absentDaysOfDemoStudent();
        Activity main = signIn(R.id.btnDemoCoaching);
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_attendance);
        RecyclerView list = main.findViewById(R.id.rvAttendance);
        View aarav = row(list, 0);
        assertEquals("Aarav Sharma", text(aarav, R.id.tvAttStudentName));
        // The first row is flipped from its current state, so the test holds whatever earlier
        // saves left. Absent becomes present, and anything else becomes absent.
        boolean wasAbsent = ((RadioButton) aarav.findViewById(R.id.rbAbsent)).isChecked();
        aarav.findViewById(wasAbsent ? R.id.rbPresent : R.id.rbAbsent).performClick();
        row(list, 1).findViewById(R.id.rbLate).performClick();
        main.findViewById(R.id.btnSaveAttendance).performClick();
        await(() -> "Attendance saved successfully!".equals(ShadowToast.getTextOfLatestToast()));

        // A fresh main screen loads attendance again, which shows that both choices were saved.
        Activity again = start(new Intent(main, CoachingMainActivity.class));
        ((BottomNavigationView) again.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_attendance);
        RecyclerView reloaded = again.findViewById(R.id.rvAttendance);
        assertEquals(!wasAbsent, ((RadioButton) row(reloaded, 0).findViewById(R.id.rbAbsent)).isChecked());
        assertTrue(((RadioButton) row(reloaded, 1).findViewById(R.id.rbLate)).isChecked());
        // The demo student's absent days move by one: down if the row was absent before, up
        // otherwise. For example, 3 absent days before and a row that was not absent gives 4.
        assertEquals(absentBefore + (wasAbsent ? -1 : 1), absentDaysOfDemoStudent());

        // A choice left unsaved in one batch is not sent when another batch is saved.
        row(reloaded, 1).findViewById(R.id.rbAbsent).performClick();
        ((Spinner) again.findViewById(R.id.spinnerAttendanceBatch)).setSelection(1);
        // Waits until the second batch's students have replaced the first batch's rows, with Rohan
        // Gupta in the first row.
        await(() -> "Rohan Gupta".equals(text(row(reloaded, 0), R.id.tvAttStudentName)));
        // Counting toasts tells this save's toast apart from the earlier one with the same text.
        int toasts = ShadowToast.shownToastCount();
        again.findViewById(R.id.btnSaveAttendance).performClick();
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Attendance saved successfully!", ShadowToast.getTextOfLatestToast());
        Activity third = start(new Intent(main, CoachingMainActivity.class));
        ((BottomNavigationView) third.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_attendance);
        // Row 1 of the first batch still shows Late, so the unsaved Absent was not sent.
        assertTrue(((RadioButton) row(third.findViewById(R.id.rvAttendance), 1).findViewById(R.id.rbLate)).isChecked());
    }

    private static int absentDaysOfDemoStudent() {
        Activity home = signIn(R.id.btnDemoStudent);
        await(() -> !text(home.getWindow().getDecorView(), R.id.tvAttAbsentDays).isEmpty());
        // All non-digits are dropped, so a label such as "Absent: 3" gives 3.
        return Integer.parseInt(text(home.getWindow().getDecorView(), R.id.tvAttAbsentDays).replaceAll("\\D", ""));
    }

    @Test
    public void addedStudentIsListedWithItsInitialPaymentAsReceipt() {
        Activity main = signIn(R.id.btnDemoCoaching);
        main.findViewById(R.id.fabAddStudent).performClick();
        // Both the floating add button and the quick-add button open the admission form; the
        // second intent is the one started below.
        assertEquals(AddStudentActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.btnQuickAddStudent).performClick();
        Activity add = start(nextStarted(main));
        Spinner batch = add.findViewById(R.id.spinnerBatch);
        Spinner course = add.findViewById(R.id.spinnerCourse);
        // Two entries each are expected, so position 1 below is the second batch and the second
        // course.
        await(() -> batch.getCount() == 2 && course.getCount() == 2);

        // A time-based suffix keeps the name unique across runs, so the search finds only this
        // student. The doubled space checks that the initials still come out as "MT".
        String name = "Meera  Test" + System.nanoTime() % 100000;
        ((EditText) add.findViewById(R.id.etName)).setText(name);
        ((EditText) add.findViewById(R.id.etFatherName)).setText("Vikram Test");
        ((EditText) add.findViewById(R.id.etPhone)).setText("9000011111");
        ((EditText) add.findViewById(R.id.etRollNo)).setText("B299");
        batch.setSelection(1);
        course.setSelection(1);
        ((EditText) add.findViewById(R.id.etTotalFee)).setText("12000");
        ((EditText) add.findViewById(R.id.etDiscount)).setText("2000");
        ((EditText) add.findViewById(R.id.etInitialPayment)).setText("1500");
        add.findViewById(R.id.btnSubmitAdmission).performClick();
        await(add::isFinishing);

        Activity again = start(new Intent(main, CoachingMainActivity.class));
        RecyclerView list = again.findViewById(R.id.rvStudents);
        // Waits for the list to include the new student alongside the four earlier ones.
        await(() -> list.getAdapter().getItemCount() >= 5);
        ((BottomNavigationView) again.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_students);
        ((EditText) again.findViewById(R.id.etSearchStudent)).setText(name);
        View student = row(list, 0);
        assertEquals("Roll #B299 • Evening Batch (NEET Biology)", text(student, R.id.tvStudentMeta));
        assertEquals("MT", text(student, R.id.tvAvatar));
        // The due is total minus discount minus initial payment: 12000 - 2000 - 1500 = 8500, shown
        // as "₹8,500 Due".
        assertEquals("₹8,500 Due", text(student, R.id.tvDueBadge));
        ((BottomNavigationView) again.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_fees);
        View receipt = row(again.findViewById(R.id.rvFees), 0);
        // The initial payment appears as a receipt in the new student's name, for the same 1500.
        assertEquals(name, text(receipt, R.id.tvReceiptStudentName));
        assertEquals("₹1,500", text(receipt, R.id.tvReceiptAmount));
    }

    @Test
    public void collectedFeeIsReceiptedAndLowersTheDue() {
        Activity main = signIn(R.id.btnDemoCoaching);
        main.findViewById(R.id.btnQuickCollectFee).performClick();
        // Quick collect and the tab button both open the form without preselecting a student.
        assertFalse(nextStarted(main).hasExtra("student_id"));
        main.findViewById(R.id.btnCollectFeeTab).performClick();
        assertFalse(nextStarted(main).hasExtra("student_id"));

        Intent forPriya = new Intent(main, CollectFeeActivity.class).putExtra("student_id", 2);
        Activity collect = start(forPriya);
        Spinner students = collect.findViewById(R.id.spinnerStudent);
        await(() -> !text(collect.getWindow().getDecorView(), R.id.tvStudentDueInfo).isEmpty());
        // The student_id extra selects Priya in the spinner, whose label carries her due.
        assertTrue(students.getSelectedItem().toString().startsWith("Priya Verma (Due: ₹"));
        double due = dueOf(collect);
        // The amount field is prefilled with the due, formatted with no decimals.
        assertEquals(String.format("%.0f", due), text(collect.getWindow().getDecorView(), R.id.etAmount));
        // Another student's due replaces the one filled in before.
        int priya = students.getSelectedItemPosition();
        students.setSelection(3);
        // Picking another student must replace the prefilled amount with that student's due
        // instead of keeping Priya's.
        await(() -> dueOf(collect) != due);
        assertEquals(String.format("%.0f", dueOf(collect)), text(collect.getWindow().getDecorView(), R.id.etAmount));
        students.setSelection(priya);
        await(() -> dueOf(collect) == due);

        Spinner modes = collect.findViewById(R.id.spinnerMode);
        // There are five payment modes, and position 1 is the one the receipt shows as UPI.
        assertEquals(5, modes.getCount());
        modes.setSelection(1);
        ((EditText) collect.findViewById(R.id.etAmount)).setText("250");
        collect.findViewById(R.id.btnSubmitFee).performClick();
        // The receipt dialog appears asynchronously, so the test waits for it before pressing
        // share.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        Intent share = nextStarted(collect).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Mode: UPI"));
        // Once the receipt has been shared, the form is finishing.
        assertTrue(collect.isFinishing());

        Activity again = start(forPriya);
        await(() -> !text(again.getWindow().getDecorView(), R.id.tvStudentDueInfo).isEmpty());
        // Reopening the form for Priya shows her due lowered by exactly the 250 collected.
        assertEquals(due - 250, dueOf(again), 0.001);
    }

    private static double dueOf(Activity collect) {
        String info = text(collect.getWindow().getDecorView(), R.id.tvStudentDueInfo);
        // 14 is the length of "Current Due: ₹", so the substring is the bare number; for example,
        // "Current Due: ₹4500" gives 4500.0.
        return Double.parseDouble(info.substring(info.indexOf("Current Due: ₹") + 14));
    }

    @Test
    public void studentHomeShowsProfileFeesAttendanceReceiptsAndHomework() throws Exception {
        Activity home = signIn(R.id.btnDemoStudent);
        View screen = home.getWindow().getDecorView();
        LinearLayout receipts = home.findViewById(R.id.containerStudentReceipts);
        LinearLayout homework = home.findViewById(R.id.containerStudentHomework);
        // Waits for the two homework entries before reading the other sections.
        await(() -> homework.getChildCount() == 2);

        assertEquals("Aarav Sharma", text(screen, R.id.tvStudentFullName));
        assertEquals("Roll #A101 • Morning Batch (JEE Foundation)", text(screen, R.id.tvStudentBatchDetail));
        assertEquals("₹28,000", text(screen, R.id.tvStudentNetFee));
        assertTrue(text(screen, R.id.tvAttendancePct).endsWith("%"));
        assertEquals("Submitted", text(homework.getChildAt(0), R.id.tvHwStatus));
        assertEquals("Pending", text(homework.getChildAt(1), R.id.tvHwStatus));

        receipts.getChildAt(0).findViewById(R.id.btnViewReceipt).performClick();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        Intent share = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text begins with the receipt heading, and the receipt number starts with
        // "RCP-".
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("FEE RECEIPT\nReceipt #: RCP-"));

        // A stored name with two spaces between its words still gives two initials.
        JSONObject user = new JSONObject().put("role", "student").put("name", "Aarav  Sharma")
                .put("student_id", 1).put("coaching_id", 1);
        // Stores a name with a doubled space, then opens a new student home that reads the stored
        // session.
        new SessionManager(home).saveUserSession(user, "token");
        Activity again = Robolectric.buildActivity(StudentMainActivity.class).setup().get();
        assertEquals("AS", text(again.getWindow().getDecorView(), R.id.tvStudentAvatar));
    }

    @Test
    public void refreshReloadsBothScreens() throws Exception {
        signIn(R.id.btnDemoCoaching);
        ActivityController<CoachingMainActivity> owner = Robolectric.buildActivity(CoachingMainActivity.class).setup();
        View screen = owner.get().getWindow().getDecorView();
        await(() -> !text(screen, R.id.tvStatTodayFee).isEmpty());

        // Three ways to reload the owner's dashboard: the refresh button, the swipe gesture's
        // listener, and pausing then resuming the activity.
        Runnable[] reloads = {
            () -> owner.get().findViewById(R.id.btnRefresh).performClick(),
            () -> swipeListener(owner.get().findViewById(R.id.swipeRefresh)).onRefresh(),
            () -> owner.pause().resume(),
        };
        for (Runnable reload : reloads) {
            // Each round reads today's total, records a one-rupee payment from outside the screen,
            // reloads, and expects the total to rise by exactly one.
            long today = rupees(text(screen, R.id.tvStatTodayFee));
            payOneRupee(1);
            reload.run();
            await(() -> rupees(text(screen, R.id.tvStatTodayFee)) == today + 1);
        }

        Activity home = signIn(R.id.btnDemoStudent);
        LinearLayout receipts = home.findViewById(R.id.containerStudentReceipts);
        await(() -> receipts.getChildCount() > 0);
        int count = receipts.getChildCount();
        payOneRupee(1);
        home.findViewById(R.id.btnRefreshStudent).performClick();
        // The student's own receipt list grows by one after its refresh button is pressed.
        await(() -> receipts.getChildCount() == count + 1);
    }

    private static SwipeRefreshLayout.OnRefreshListener swipeListener(SwipeRefreshLayout layout) {
        try {
            // SwipeRefreshLayout keeps its listener in a private field with no getter, so
            // reflection reads mListener to fire the refresh the way a swipe would.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            return (SwipeRefreshLayout.OnRefreshListener) listener.get(layout);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static long rupees(String shown) {
        // Keeps only the digits, so "₹1,250" becomes 1250.
        return Long.parseLong(shown.replaceAll("\\D", ""));
    }

    /** A payment made elsewhere, as from another device. */
    private static void payOneRupee(int studentId) throws Exception {
        JSONObject body = new JSONObject().put("coaching_id", 1).put("student_id", studentId).put("amount", 1);
        // An array, so the anonymous callback can set the flag that the await below polls.
        boolean[] done = {false};
        ApiClient.post("fees/collect", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) { done[0] = true; }

            @Override
            public void onError(String errorMessage) { throw new AssertionError(errorMessage); }
        });
        await(() -> done[0]);
    }

    @Test
    public void logoutFromEitherScreenClearsTheSession() {
        // Each pair is the demo button that signs in and the logout button on the screen it opens.
        int[][] screens = {{R.id.btnDemoCoaching, R.id.btnLogout}, {R.id.btnDemoStudent, R.id.btnLogoutStudent}};
        for (int[] screen : screens) {
            Activity main = signIn(screen[0]);
            main.findViewById(screen[1]).performClick();
            // Logout asks for confirmation before clearing the session.
            pressDialog(DialogInterface.BUTTON_POSITIVE);
            assertFalse(new SessionManager(main).isLoggedIn());
            assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        }
    }

    @Test
    public void bottomNavigationSwitchesTabsAndShowsAddOnlyOnTheFirstTwo() {
        Activity main = signIn(R.id.btnDemoCoaching);
        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        ViewFlipper flipper = main.findViewById(R.id.viewFlipper);
        FloatingActionButton add = main.findViewById(R.id.fabAddStudent);
        int[] tabs = {R.id.nav_students, R.id.nav_fees, R.id.nav_attendance, R.id.nav_dashboard};
        // The flipper child index for each tab, in the same order. The add button is shown only on
        // children 0 and 1, the dashboard and the students tab.
        int[] children = {1, 2, 3, 0};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            int child = children[i];
            await(() -> flipper.getDisplayedChild() == child && add.isShown() == (child < 2));
        }
    }
}
