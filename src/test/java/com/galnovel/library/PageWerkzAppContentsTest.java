/*
 * Builds a four-page contents.db for the book physics_v1 before each test, registers it as the
 * selected book through PageWerkzApp's setters and initBook, and then checks what PageWerkzApp's
 * static readers return for it. The rows go in with PageOrder 3, 1, 2, 4, so each list that comes
 * back in 1, 2, 3, 4 order shows the sorting happens on read. User type "2" is the student and "4"
 * the teacher, set before each read. The review list, chosen by an activity name instead of a user
 * type, and TOC search are checked against the same four rows.
 */
package com.galnovel.library;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.galnovel.android.store.sctc.activity.BookActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Reading order, page numbers, the teacher-guide rule and TOC search over a book's contents.db. */
@RunWith(RobolectricTestRunner.class)
public class PageWerkzAppContentsTest {

    private static final String BOOK = "physics_v1";

    @Before
    public void createBook() {
        File folder = new File(PageWerkzApp.getContentsDir() + BOOK);
        folder.mkdirs();
        // openOrCreateDatabase makes contents.db inside the book folder, so the mkdirs call above
        // must run first: SQLite can't create a file in a folder that does not exist.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "contents.db"), null);
        db.execSQL("CREATE TABLE Pages (PID TEXT PRIMARY KEY, PageOrder INTEGER NOT NULL, Type TEXT NOT NULL,"
                + " Title TEXT NOT NULL, SubTitle TEXT NOT NULL DEFAULT '', ColorHex TEXT NOT NULL DEFAULT '#ffffff',"
                + " PageNumDisplay TEXT, Activity TEXT NOT NULL DEFAULT '', Content TEXT NOT NULL DEFAULT '')");
        // Inserted out of reading order on purpose.
        page(db, "p3", 3, "1", "Forces", "", "2", "", "Newton pushes the cart");
        page(db, "p1", 1, "0", "Cover", "", "i", "", "");
        page(db, "tg", 2, "2", "Guide", "Teacher notes", "TG", "", "Model answers");
        page(db, "p4", 4, "2", "Forces", "Quiz", "", "ACT1", "Newton quiz");
        db.close();
        // The book is selected under the id b1 and the folder name physics_v1; the current-page
        // calls below use the id, and the content calls use the name.
        PageWerkzApp.setSelectedBookID("b1");
        PageWerkzApp.setSelectedBookName(BOOK);
        PageWerkzApp.initBook("b1", BOOK);
    }

    /**
     * Every row gets ColorHex #123456 instead of the column default #ffffff, so a read that
     * returns #123456 shows the value came from the row. SQLiteDatabase.insert returns -1 rather
     * than throwing when an insert fails, for example on a repeated PID, so such a row would be
     * dropped without failing the test.
     */
    private static void page(SQLiteDatabase db, String pid, int order, String type, String title, String subTitle,
                             String numDisplay, String activity, String content) {
        ContentValues values = new ContentValues();
        values.put("PID", pid);
        values.put("PageOrder", order);
        values.put("Type", type);
        values.put("Title", title);
        values.put("SubTitle", subTitle);
        values.put("ColorHex", "#123456");
        values.put("PageNumDisplay", numDisplay);
        values.put("Activity", activity);
        values.put("Content", content);
        db.insert("Pages", null, values);
    }

    /**
     * Keeps the PIDs in the order the pages came back, so comparing with a list checks order as
     * well as membership; a page with no PID key adds null.
     */
    private static List<String> pids(List<Map<String, String>> pages) {
        List<String> pids = new ArrayList<>();
        for (Map<String, String> page : pages) {
            pids.add(page.get("PID"));
        }
        return pids;
    }

    @Test
    public void studentReadsPagesInOrderWithoutTeacherGuide() {
        PageWerkzApp.setUserType("2");
        // The expected list leaves out tg but keeps p4, which has the same Type "2", so the
        // teacher-guide rule is not a check on Type alone.
        List<Map<String, String>> pages = PageWerkzApp.readContents(BOOK, 2);

        assertEquals(Arrays.asList("p1", "p3", "p4"), pids(pages));
        assertEquals("2", pages.get(2).get("Type"));
        assertEquals("#123456", pages.get(2).get("ColorHex"));
        // An empty PageNumDisplay shows the page's number in the list.
        assertEquals("3", pages.get(2).get("PageNumDisplay"));

        // getPageNum counts positions in the reader's list: p3 is second of p1, p3, p4 and gives
        // "2", matching its PageNumDisplay only by chance; for the teacher (p1, tg, p3, p4) the
        // same page gives "3".
        assertEquals("2", PageWerkzApp.getPageNum(BOOK, "p3"));
        // Counts from zero: p3, the second student page, gives "1".
        assertEquals("1", PageWerkzApp.getSelectedPageForTOC("p3", BOOK));
        // Returns the row's own PageNumDisplay, as the teacher test's "TG" for tg also shows.
        assertEquals("i", PageWerkzApp.getPageNumber(BOOK, "p1"));
        // With three student pages both last-row readers give "3"; the teacher's four pages give
        // "4".
        assertEquals("3", PageWerkzApp.getLastRowPageNum(BOOK));
        assertEquals("3", PageWerkzApp.getLastRowPageNumber(BOOK));
        assertEquals(1, PageWerkzApp.getPageControl(0, BOOK, 2));
        assertEquals(3, PageWerkzApp.getPageControl(1, BOOK, 2));
        assertEquals(2, PageWerkzApp.getPageControl(2, BOOK, 2));

        // A one-element array lets the anonymous callback hand its value out, since it can't
        // assign a local variable; the check right after getCurrentPage expects the callback to
        // have run before that call returned.
        final String[] stored = new String[1];
        PageWerkzApp.setCurrentPage("b1", "2");
        PageWerkzApp.getCurrentPage("b1", new BookActivity.PageNumCallBack() {
            @Override
            public void pageNumSuccess(String pageNum) {
                stored[0] = pageNum;
            }
        });
        assertEquals("2", stored[0]);
    }

    @Test
    public void teacherSeesTeacherGuideAndReviewShowsTheActivity() {
        PageWerkzApp.setUserType("4");
        assertEquals(Arrays.asList("p1", "tg", "p3", "p4"), pids(PageWerkzApp.readContents(BOOK, 4)));
        assertEquals("TG", PageWerkzApp.getPageNumber(BOOK, "tg"));
        assertEquals("3", PageWerkzApp.getPageNum(BOOK, "p3"));
        assertEquals("4", PageWerkzApp.getLastRowPageNumber(BOOK));

        // Lower-case act1 still matches the row's ACT1, and only p4 carries an activity, so the
        // review list holds p4 alone.
        assertEquals(Arrays.asList("p4"), pids(PageWerkzApp.readContents(BOOK, "act1")));
        // The selected activity is kept as it was passed in, not as it is stored in the row.
        assertEquals("act1", PageWerkzApp.getSelectedActivity());
        // Within the review list p4 is page "1", although it is fourth for the teacher.
        assertEquals("1", PageWerkzApp.getPageNum(BOOK, "p4"));

        // Reading by user type again clears the selected activity to the empty string.
        PageWerkzApp.readContents(BOOK, 4);
        assertEquals("", PageWerkzApp.getSelectedActivity());
    }

    @Test
    public void searchFindsTitlesAndTextWithinTheReadersPages() {
        PageWerkzApp.setUserType("2");
        PageWerkzApp.readContents(BOOK, 2);
        // newton matches p3 and p4 through their Content, since both are titled Forces, and lower
        // case matches Newton; COVER matches p1 through its Title.
        assertEquals(Arrays.asList("p3", "p4"),
                pids(PageWerkzApp.readContentsTOC(BOOK, PageWerkzApp.searchTOC(BOOK, "newton"))));
        assertEquals(Arrays.asList("p1"),
                pids(PageWerkzApp.readContentsTOC(BOOK, PageWerkzApp.searchTOC(BOOK, "COVER"))));
        // answers appears only in tg's Content, which the student list leaves out, so nothing is
        // found; an empty query also finds nothing rather than every page.
        assertTrue(PageWerkzApp.readContentsTOC(BOOK, PageWerkzApp.searchTOC(BOOK, "answers")).isEmpty());
        assertTrue(PageWerkzApp.readContentsTOC(BOOK, PageWerkzApp.searchTOC(BOOK, "")).isEmpty());

        // Switching to the teacher type, without reading the list again, is enough for the same
        // query to find tg.
        PageWerkzApp.setUserType("4");
        assertEquals(Arrays.asList("tg"),
                pids(PageWerkzApp.readContentsTOC(BOOK, PageWerkzApp.searchTOC(BOOK, "answers"))));
    }
}
