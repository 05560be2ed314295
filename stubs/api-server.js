// Stand-in for the institute's server, which cannot be had here: a small HTTP API that answers
// every call ApiClient makes, from an in-memory store seeded at start. Nothing is kept on disk.
// Start: node stubs/api-server.js (port 8085, or PORT); the app's base URL is
// http://localhost:8085/api/.
'use strict';
const http = require('http');
const crypto = require('crypto');

const pad = (n) => String(n).padStart(2, '0');
function dateOf(daysAgo) {
  const d = new Date();
  d.setDate(d.getDate() - daysAgo);
  return `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`;
}

const coachings = [{ id: 1, name: 'Demo Coaching Institute' }];
const users = [
  { id: 1, name: 'Demo Owner', email: 'coaching@demo.example', password: 'DEMO_COACHING_PASSWORD',
    phone: '9800000001', role: 'coaching', coaching_id: 1, student_id: 0 },
  { id: 2, name: 'Aarav Sharma', email: 'student@demo.example', password: 'DEMO_STUDENT_PASSWORD',
    phone: '9876543210', role: 'student', coaching_id: 1, student_id: 1 },
];
const batches = [
  { id: 1, coaching_id: 1, batch_name: 'Morning Batch' },
  { id: 2, coaching_id: 1, batch_name: 'Evening Batch' },
];
const courses = [
  { id: 1, coaching_id: 1, course_name: 'JEE Foundation' },
  { id: 2, coaching_id: 1, course_name: 'NEET Biology' },
];
const students = [
  { id: 1, coaching_id: 1, name: 'Aarav Sharma', father_name: 'Rakesh Sharma', phone: '9876543210',
    roll_no: 'A101', batch_id: 1, course_id: 1, total_fee: 30000, discount: 2000 },
  { id: 2, coaching_id: 1, name: 'Priya Verma', father_name: 'Sunil Verma', phone: '9123456780',
    roll_no: 'A102', batch_id: 1, course_id: 2, total_fee: 25000, discount: 0 },
  { id: 3, coaching_id: 1, name: 'Rohan Gupta', father_name: 'Anil Gupta', phone: '9988776655',
    roll_no: 'B201', batch_id: 2, course_id: 1, total_fee: 30000, discount: 5000 },
  { id: 4, coaching_id: 1, name: 'Kavya Nair', father_name: 'Mohan Nair', phone: '9012345678',
    roll_no: 'B202', batch_id: 2, course_id: 2, total_fee: 20000, discount: 1000 },
];
const payments = [];
function addPayment(student_id, amount, payment_mode, payment_date, remarks, transaction_ref = '') {
  const p = { receipt_no: `RCP-${1001 + payments.length}`, student_id, amount_paid: amount,
    payment_mode, payment_date, remarks, transaction_ref };
  payments.push(p);
  return p;
}
addPayment(1, 10000, 'UPI', dateOf(45), 'First installment');
addPayment(3, 25000, 'Bank Transfer', dateOf(30), 'Full fee');
addPayment(2, 5000, 'Cash', dateOf(2), 'Admission fee');
addPayment(1, 8000, 'Cash', dateOf(0), 'Second installment');

// Attendance marks: "<student id>|<date>" -> status.
const attendance = new Map();
for (const [id, daysAgo, status] of [[1, 3, 'present'], [1, 2, 'absent'], [1, 1, 'present'],
  [2, 3, 'present'], [2, 2, 'late'], [2, 1, 'present']]) {
  attendance.set(`${id}|${dateOf(daysAgo)}`, status);
}
const homework = [
  { batch_id: 1, subject: 'Physics', title: 'Laws of Motion', description: 'Exercise 4.1, questions 1-10',
    due_date: dateOf(-3), submitted_by: [1] },
  { batch_id: 1, subject: 'Mathematics', title: 'Quadratic Equations', description: 'Worksheet 3',
    due_date: dateOf(-5), submitted_by: [] },
];

class ApiError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}
const find = (list, id, what) => {
  const item = list.find((x) => x.id === Number(id));
  if (!item) throw new ApiError(400, `Unknown ${what}`);
  return item;
};
const amountOf = (value, what) => {
  const n = Number(value === '' || value == null ? 0 : value);
  if (!Number.isFinite(n) || n < 0) throw new ApiError(400, `${what} must be a number of 0 or more`);
  return n;
};

function studentRow(s) {
  const net_fee = s.total_fee - s.discount;
  const total_paid = payments.filter((p) => p.student_id === s.id).reduce((a, p) => a + p.amount_paid, 0);
  return { id: s.id, name: s.name, father_name: s.father_name, roll_no: s.roll_no, phone: s.phone,
    batch_id: s.batch_id, batch_name: find(batches, s.batch_id, 'batch').batch_name,
    course_name: find(courses, s.course_id, 'course').course_name,
    net_fee, total_paid, pending_due: net_fee - total_paid };
}
const receiptRow = (p) => ({ student_name: students.find((s) => s.id === p.student_id).name,
  receipt_no: p.receipt_no, amount_paid: p.amount_paid, payment_mode: p.payment_mode,
  payment_date: p.payment_date, remarks: p.remarks });
const studentsOf = (coachingId) => students.filter((s) => s.coaching_id === Number(coachingId));
const collectionsOf = (coachingId) => {
  const ids = new Set(studentsOf(coachingId).map((s) => s.id));
  return payments.filter((p) => ids.has(p.student_id)).reverse().map(receiptRow);
};

const routes = {
  'POST login': (b) => {
    const u = users.find((x) => x.email === String(b.email || '').trim().toLowerCase() && x.password === b.password);
    if (!u) throw new ApiError(401, 'Invalid email or password');
    const s = students.find((x) => x.id === u.student_id);
    return { success: true, token: crypto.randomBytes(16).toString('hex'),
      user: { id: u.id, name: u.name, email: u.email, phone: u.phone, role: u.role,
        coaching_id: u.coaching_id, student_id: u.student_id,
        coaching_name: find(coachings, u.coaching_id, 'coaching').name,
        batch_name: s ? find(batches, s.batch_id, 'batch').batch_name : '' } };
  },
  'GET dashboard': (q) => {
    const rows = studentsOf(q.coaching_id).map(studentRow);
    const collections = collectionsOf(q.coaching_id);
    const sum = (list) => list.reduce((a, r) => a + r.amount_paid, 0);
    return { stats: { total_students: rows.length,
      today_collection: sum(collections.filter((r) => r.payment_date === dateOf(0))),
      month_collection: sum(collections.filter((r) => r.payment_date.slice(0, 7) === dateOf(0).slice(0, 7))),
      total_pending_dues: rows.reduce((a, r) => a + Math.max(r.pending_due, 0), 0) },
    recent_collections: collections.slice(0, 10) };
  },
  'GET students': (q) => ({ students: studentsOf(q.coaching_id).map(studentRow) }),
  'GET fees': (q) => ({ collections: collectionsOf(q.coaching_id) }),
  'GET batches': (q) => ({ batches: batches.filter((x) => x.coaching_id === Number(q.coaching_id))
    .map(({ id, batch_name }) => ({ id, batch_name })) }),
  'GET courses': (q) => ({ courses: courses.filter((x) => x.coaching_id === Number(q.coaching_id))
    .map(({ id, course_name }) => ({ id, course_name })) }),
  'GET attendance': (q) => ({ students: studentsOf(q.coaching_id).filter((s) => s.batch_id === Number(q.batch_id))
    .map((s) => ({ id: s.id, name: s.name, roll_no: s.roll_no,
      attendance_status: attendance.get(`${s.id}|${q.date}`) || '' })) }),
  'POST attendance/mark': (b) => {
    find(batches, b.batch_id, 'batch');
    if (!/^\d{4}-\d{2}-\d{2}$/.test(b.date || '')) throw new ApiError(400, 'A date is required');
    const records = Object.entries(b.records || {});
    for (const [id, status] of records) {
      if (!studentsOf(b.coaching_id).some((s) => s.id === Number(id))) throw new ApiError(400, 'Unknown student');
      if (!['present', 'absent', 'late'].includes(status)) throw new ApiError(400, `Unknown status ${status}`);
    }
    for (const [id, status] of records) attendance.set(`${Number(id)}|${b.date}`, status);
    return { success: true, message: `Attendance saved for ${records.length} students` };
  },
  'POST fees/collect': (b) => {
    const s = studentsOf(b.coaching_id).find((x) => x.id === Number(b.student_id));
    if (!s) throw new ApiError(400, 'Unknown student');
    const amount = Number(b.amount);
    if (!(amount > 0)) throw new ApiError(400, 'Amount must be greater than 0');
    const p = addPayment(s.id, amount, b.payment_mode || 'Cash', dateOf(0), b.remarks || 'Tuition Fee',
      b.transaction_ref || '');
    return { success: true, receipt: receiptRow(p) };
  },
  'GET student/data': (q) => {
    const s = studentsOf(q.coaching_id).find((x) => x.id === Number(q.student_id));
    if (!s) throw new ApiError(404, 'Student not found');
    const marks = [...attendance].filter(([key]) => key.startsWith(`${s.id}|`)).map(([, v]) => v);
    const absent = marks.filter((m) => m === 'absent').length;
    const present = marks.length - absent; // late counts as attended
    return { student: { ...studentRow(s), coaching_name: find(coachings, s.coaching_id, 'coaching').name },
      attendance: { attendance_percentage: marks.length ? Math.round((present * 1000) / marks.length) / 10 : 0,
        present_count: present, absent_count: absent, total_sessions: marks.length },
      receipts: payments.filter((p) => p.student_id === s.id).reverse().map(receiptRow),
      homework: homework.filter((h) => h.batch_id === s.batch_id).map(({ submitted_by, batch_id, ...h }) =>
        ({ ...h, submission_status: submitted_by.includes(s.id) ? 'submitted' : 'pending' })) };
  },
  'POST students/add': (b) => {
    const name = String(b.name || '').trim();
    if (!name) throw new ApiError(400, 'Student name is required');
    find(coachings, b.coaching_id, 'coaching');
    const batch = find(batches, b.batch_id, 'batch');
    const course = find(courses, b.course_id, 'course');
    const total_fee = amountOf(b.total_fee, 'Total fee');
    const discount = amountOf(b.discount, 'Discount');
    const initial = amountOf(b.initial_payment, 'Initial payment');
    if (discount > total_fee) throw new ApiError(400, 'Discount cannot exceed the total fee');
    if (initial > total_fee - discount) throw new ApiError(400, 'Initial payment cannot exceed the net fee');
    const s = { id: Math.max(...students.map((x) => x.id)) + 1, coaching_id: Number(b.coaching_id), name,
      father_name: String(b.father_name || ''), phone: String(b.phone || ''), roll_no: String(b.roll_no || ''),
      batch_id: batch.id, course_id: course.id, total_fee, discount };
    students.push(s);
    if (initial > 0) addPayment(s.id, initial, 'Cash', dateOf(0), 'Admission payment');
    return { success: true, student: studentRow(s) };
  },
};

const server = http.createServer((req, res) => {
  let raw = '';
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    const route = routes[`${req.method} ${url.pathname.replace(/^\/api\//, '')}`];
    let status = 200;
    let answer;
    try {
      if (!url.pathname.startsWith('/api/') || !route) throw new ApiError(404, 'Not found');
      answer = route(req.method === 'GET' ? Object.fromEntries(url.searchParams) : JSON.parse(raw || '{}'));
    } catch (e) {
      status = e.status || 400;
      answer = { success: false, message: e instanceof SyntaxError ? 'Invalid JSON' : e.message };
    }
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(answer));
  });
});
server.listen(Number(process.env.PORT) || 8085, '127.0.0.1', () => console.log('API stand-in ready'));
