package com.galnovel.android.store.sctc;

import com.galnovel.library.PageWerkzApp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AccountTest extends AppTestBase {

    @Test
    public void signInWithUsernameAndPassword() {
        signIn("student@school.test", "student123");
        assertEquals("u-student", PageWerkzApp.getUserID());
        assertEquals("2", PageWerkzApp.getUserType());
    }
}
