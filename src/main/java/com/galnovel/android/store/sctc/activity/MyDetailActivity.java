package com.galnovel.android.store.sctc.activity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.fragment.ReadingRoomFragment;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;

/**
 * A book's details screen (store, reading room, a link from another book, the teacher's review
 * tab): LiveBookDetailActivity's download / re-download / update without the class's students,
 * plus opening the book once it is on the device and removing (archiving) it.
 */
public class MyDetailActivity extends LiveBookDetailActivity {
    /** btnDownload's label while the book is on the device; there is no string resource for it. */
    private static final String OPEN = "OPEN";

    /**
     * Stays an empty object when the extra fails to parse, so book.has in onSuccess is then simply
     * false.
     */
    private JSONObject book = new JSONObject();
    private Button btnDownload, btnRemove;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No students: hide pBar, the list and the unnamed "Students" label just before pBar.
        View pBar = findViewById(R.id.pBar);
        ViewGroup students = (ViewGroup) pBar.getParent();
        // Relies on the label being the sibling directly before pBar; if the layout moves it, this
        // hides the wrong view or gets no view at all.
        students.getChildAt(students.indexOfChild(pBar) - 1).setVisibility(View.GONE);
        pBar.setVisibility(View.GONE);
        findViewById(R.id.userRecycler).setVisibility(View.GONE);

        btnDownload = (Button) findViewById(R.id.btnDownload);
        btnRemove = (Button) findViewById(R.id.txtRemoveBook);
        btnRemove.setOnClickListener(v -> {
            // Removal is ignored while downFlag is set.
            if (!downFlag) {
                new RemoveTask(this).execute();
            }
        });
        try {
            book = new JSONObject(getIntent().getStringExtra("BOOK JSON OBJECT"));
            // A book counts as on the device only when both its folder (contents dir plus the
            // Url's file name without extension) and its database row exist.
            File folder = new File(PageWerkzApp.getContentsDir() + PageWerkzApp.getFileNameWithoutExt(book.getString("Url")));
            // On the device (where LiveBookDetailActivity hides btnDownload): update it when opened
            // from the new/updated books list (isUpdate "1"), otherwise open it.
            if (folder.exists() && PageWerkzApp.isBookinDB(book.getString("idBook"))) {
                btnRemove.setVisibility(View.VISIBLE);
                if ("1".equals(getIntent().getStringExtra("isUpdate"))) {
                    btnDownload.setText(R.string.str_update_now);
                    btnDownload.setBackgroundResource(R.drawable.update_selector);
                    btnDownload.setVisibility(View.VISIBLE);
                } else {
                    showOpen();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean showsStudents() {
        return false;
    }

    @Override
    public void onSuccess(String result, CallBackSource callBackSource) {
        // The base class handles the reply first; only then are the buttons switched over.
        super.onSuccess(result, callBackSource);
        // UPDATE_BOOK ends a download: the book is saved; a page link or a review opens it at once.
        if (callBackSource == CallBackSource.UPDATE_BOOK) {
            // A page link or a review has the user waiting to read, so the screen goes straight to
            // the book instead of showing OPEN.
            if (book.has("isBookLink") || "true".equals(getIntent().getStringExtra("reviewDownload"))) {
                openBook();
            } else {
                btnRemove.setVisibility(View.VISIBLE);
                showOpen();
            }
        }
    }

    /** The book is on the device for good (removing it closes the screen), so btnDownload only opens it. */
    private void showOpen() {
        btnDownload.setText(OPEN);
        btnDownload.setBackgroundResource(R.drawable.download_selector);
        btnDownload.setEnabled(true);
        btnDownload.setVisibility(View.VISIBLE);
        btnDownload.setOnClickListener(v -> openBook());
        // As after a download: btnCloseBook closes (btnbackBook cancels a download).
        findViewById(R.id.btnbackBook).setVisibility(View.GONE);
        findViewById(R.id.btnCloseBook).setVisibility(View.VISIBLE);
    }

    /**
     * Opens BookActivity: in review mode with the extras StudentViewHolder put in
     * PageWerkzApp.contentObj ("bookContents"), else with "book" = the book JSON (with
     * "isBookLink" when a link from another book asked for a page), as MainActivity.openBookJump.
     */
    private void openBook() {
        Intent intent = new Intent(this, BookActivity.class);
        String review = getIntent().getStringExtra("bookContents");
        // Review extras are used only when both extras are present; otherwise the book JSON is
        // sent.
        if ("true".equals(getIntent().getStringExtra("reviewDownload")) && review != null) {
            try {
                JSONObject extras = new JSONObject(review);
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, extras.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // On bad review JSON, nothing opens and this screen stays, so the user can try
                // again.
                return;
            }
        } else {
            intent.putExtra("book", book.toString());
        }
        startActivity(intent);
        // The screen closes before the lists are rebuilt. A null isUpdate means the two-argument
        // launch (the store); any other value means the reading room.
        finish();
        if (getIntent().getStringExtra("isUpdate") == null) {
            BookStoreActivity.setAdapter();
        } else {
            ReadingRoomFragment.setAdapter();
        }
    }

    public static void launch(Activity activity, int position, View spreview, String bookObject) {
        launch(activity, position, spreview, bookObject, null);
    }

    /** isUpdate "1": opened from the new/updated books list (see LiveBookDetailActivity.launch). */
    public static void launch(Activity activity, int position, View spreview, String bookObject, String isUpdate) {
        Intent intent = new Intent(activity, MyDetailActivity.class);
        intent.putExtra("BOOK JSON OBJECT", bookObject);
        // Passed as a string, not an int extra.
        intent.putExtra("position", "" + position);
        intent.putExtra("isUpdate", isUpdate);
        activity.startActivity(intent,
                ActivityOptions.makeSceneTransitionAnimation(activity, spreview, activity.getString(R.string.str_app_name)).toBundle());
    }
}
