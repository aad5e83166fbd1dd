package com.galnovel.android.store.sctc.review;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.List;

/**
 * One assignment in the review list, with its students as children. Dates are
 * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" text (closeDate is "null" when unset), color is a palette index
 * as text, and zip is the book's folder name.
 */
public class Review implements Parent<Student> {

    private String idAssignment;
    private String idActivity;
    private String activityName;
    private String idBook;
    private String zip;
    private String bookname;
    private String classname;
    private String color;
    private String dueDate;
    private String closeDate;
    private String isClose;
    private List<Student> students;

    public Review(String idAssignment, String idActivity, String activityName, String idBook, String zip,
                  String bookname, String classname, String color, String dueDate, String closeDate,
                  String isClose, List<Student> students) {
        this.idAssignment = idAssignment;
        this.idActivity = idActivity;
        this.activityName = activityName;
        this.idBook = idBook;
        this.zip = zip;
        this.bookname = bookname;
        this.classname = classname;
        this.color = color;
        this.dueDate = dueDate;
        this.closeDate = closeDate;
        this.isClose = isClose;
        this.students = students;
    }

    public String getIdAssignment() {
        return idAssignment;
    }

    public String getIdActivity() {
        return idActivity;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getIdBook() {
        return idBook;
    }

    public String getZip() {
        return zip;
    }

    public String getBookname() {
        return bookname;
    }

    public String getClassname() {
        return classname;
    }

    public String getColor() {
        return color;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getCloseDate() {
        return closeDate;
    }

    /** "true" once the assignment has been closed on this device, else "false". */
    public String getIsClose() {
        return isClose;
    }

    @Override
    public List<Student> getChildList() {
        return students;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}
