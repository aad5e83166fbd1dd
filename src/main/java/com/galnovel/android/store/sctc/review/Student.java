package com.galnovel.android.store.sctc.review;

/**
 * One student under an assignment in the review list: a submission, or a student who has not
 * submitted yet (type AWAITING, whose submission fields are empty).
 */
public class Student {

    /** Submitted, not graded yet. */
    public static final int SUBMITTED = 1;
    /** Graded on this device, feedback not returned yet. */
    public static final int GRADED = 2;
    /** Feedback returned to the student. */
    public static final int RETURNED = 3;
    /** Has not submitted; reminders go to these students. */
    public static final int AWAITING = 4;

    private int type;
    private String idUser;
    private String studentname;
    private String idSubmission;
    private String submittedDate;
    private String base;
    private String score;

    public Student(int type, String idUser, String studentname, String idSubmission, String submittedDate,
                   String base, String score) {
        this.type = type;
        this.idUser = idUser;
        this.studentname = studentname;
        this.idSubmission = idSubmission;
        this.submittedDate = submittedDate;
        this.base = base;
        this.score = score;
    }

    /** SUBMITTED, GRADED, RETURNED or AWAITING. */
    public int getType() {
        return type;
    }

    public String getIdUser() {
        return idUser;
    }

    public String getStudentname() {
        return studentname;
    }

    public String getIdSubmission() {
        return idSubmission;
    }

    public String getSubmittedDate() {
        return submittedDate;
    }

    public String getBase() {
        return base;
    }

    public String getScore() {
        return score;
    }
}
