package com.selvezo.app;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_splash = 2131427361;
        public static int activity_login = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_coaching_main = 2131427357;
        public static int activity_student_main = 2131427362;
        public static int activity_add_student = 2131427356;
        public static int activity_collect_fee = 2131427358;
        public static int item_student = 2131427383;
        public static int item_fee_receipt = 2131427382;
        public static int item_student_homework = 2131427384;
        public static int item_attendance_student = 2131427381;
    }

    public static final class id {
        private id() {}
        public static int nav_dashboard = 2131231028;
        public static int nav_students = 2131231030;
        public static int nav_fees = 2131231029;
        public static int nav_attendance = 2131231027;
        public static int toolbarStudent = 2131231200;
        public static int toolbar = 2131231199;
        public static int viewFlipper = 2131231256;
        public static int offlineLayout = 2131231046;
        public static int webView = 2131231264;
        public static int progressBar = 2131231079;
        public static int btnRetry = 2131230822;
        public static int bottomNav = 2131230807;
        public static int tvCoachingTitle = 2131231220;
        public static int tvOwnerSubtitle = 2131231228;
        public static int btnRefresh = 2131230820;
        public static int tvStatStudents = 2131231237;
        public static int tvStatTodayFee = 2131231238;
        public static int tvStatMonthFee = 2131231235;
        public static int tvStatPendingDue = 2131231236;
        public static int tvDueBadge = 2131231221;
        public static int btnQuickAddStudent = 2131230818;
        public static int btnQuickCollectFee = 2131230819;
        public static int containerRecentFees = 2131230848;
        public static int rvStudents = 2131231099;
        public static int etSearchStudent = 2131230908;
        public static int fabAddStudent = 2131230914;
        public static int etName = 2131230903;
        public static int etFatherName = 2131230901;
        public static int etPhone = 2131230905;
        public static int etRollNo = 2131230907;
        public static int spinnerBatch = 2131231137;
        public static int spinnerCourse = 2131231138;
        public static int etTotalFee = 2131230909;
        public static int etDiscount = 2131230899;
        public static int etInitialPayment = 2131230902;
        public static int btnSubmitAdmission = 2131230824;
        public static int spinnerStudent = 2131231140;
        public static int spinnerMode = 2131231139;
        public static int tvStudentDueInfo = 2131231242;
        public static int etAmount = 2131230898;
        public static int etTxnRef = 2131230910;
        public static int etRemarks = 2131230906;
        public static int btnSubmitFee = 2131230825;
        public static int tvStudentAvatar = 2131231239;
        public static int tvStudentName = 2131231246;
        public static int tvStudentMeta = 2131231245;
        public static int tvStudentPendingDue = 2131231249;
        public static int btnCollectFeeItem = 2131230810;
        public static int btnCollectFeeTab = 2131230811;
        public static int spinnerAttendanceBatch = 2131231136;
        public static int tvAttendanceDate = 2131231217;
        public static int tvAttendancePct = 2131231218;
        public static int btnMarkAllPresent = 2131230817;
        public static int rvAttendance = 2131231097;
        public static int tvAttAbsentDays = 2131231212;
        public static int btnSaveAttendance = 2131230823;
        public static int tvError = 2131231222;
        public static int tvAttStudentName = 2131231215;
        public static int tvAttRollNo = 2131231214;
        public static int rgStatus = 2131231090;
        public static int rbPresent = 2131231086;
        public static int rbAbsent = 2131231084;
        public static int rbLate = 2131231085;
        public static int tvPhone = 2131231229;
        public static int btnCall = 2131230809;
        public static int tvReceiptStudentName = 2131231234;
        public static int tvReceiptNumber = 2131231233;
        public static int tvReceiptDate = 2131231231;
        public static int tvReceiptMode = 2131231232;
        public static int tvReceiptAmount = 2131231230;
        public static int btnViewReceipt = 2131230826;
        public static int swipeRefresh = 2131231160;
        public static int rvFees = 2131231098;
        public static int tvStudentTitle = 2131231250;
        public static int tvStudentInstitute = 2131231244;
        public static int btnRefreshStudent = 2131230821;
        public static int btnLogoutStudent = 2131230816;
        public static int swipeRefreshStudent = 2131231161;
        public static int tvStudentFullName = 2131231243;
        public static int tvStudentBatchDetail = 2131231240;
        public static int tvStudentPaidFee = 2131231248;
        public static int tvAttTotalDays = 2131231216;
        public static int tvAttPresentDays = 2131231213;
        public static int containerStudentHomework = 2131230849;
        public static int containerStudentReceipts = 2131230850;
        public static int tilEmail = 2131231192;
        public static int etEmail = 2131230900;
        public static int tilPassword = 2131231193;
        public static int etPassword = 2131230904;
        public static int btnLogin = 2131230814;
        public static int btnDemoCoaching = 2131230812;
        public static int btnDemoStudent = 2131230813;
        public static int tvStudentNetFee = 2131231247;
        public static int tvHwTitle = 2131231227;
        public static int tvHwSubject = 2131231226;
        public static int tvHwDescription = 2131231223;
        public static int tvHwDueDate = 2131231224;
        public static int tvHwStatus = 2131231225;
        public static int tvAvatar = 2131231219;
        public static int btnLogout = 2131230815;
        public static int tvStudentCount = 2131231241;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int default_url = 2131689519;
        public static int retry = 2131689635;
        public static int no_internet = 2131689629;
        public static int downloading_receipt = 2131689520;
    }

    public static final class color {
        private color() {}
        public static int primary = 2131034870;
        public static int primary_dark = 2131034871;
        public static int primary_light = 2131034874;
        public static int accent = 2131034137;
        public static int accent_dark = 2131034138;
        public static int accent_light = 2131034139;
        public static int background = 2131034144;
        public static int surface = 2131034887;
        public static int danger = 2131034165;
        public static int warning = 2131034899;
        public static int info = 2131034215;
        public static int border = 2131034150;
        public static int text_primary = 2131034895;
        public static int text_secondary = 2131034896;
        public static int text_muted = 2131034894;
        public static int white = 2131034901;
        public static int black = 2131034149;
        public static int danger_light = 2131034166;
        public static int warning_light = 2131034900;
        public static int info_light = 2131034216;
    }

    public static final class style {
        public static int Theme_SmartCoachingApp = 2131755633;
        private style() {}
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131165334;
        public static int bg_rounded_card = 2131165310;
        public static int bg_gradient_header = 2131165306;
        public static int bg_pill_red = 2131165309;
        public static int bg_pill_blue = 2131165307;
        public static int bg_pill_green = 2131165308;
        public static int bg_avatar_circle = 2131165305;
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;
        private menu() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        private xml() {}
    }
}
