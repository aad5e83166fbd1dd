/*
 * Couples a presenter that loads live books with a view that shows loading, the book JSON array,
 * upload errors or missing internet.
 */
package com.galnovel.android.store.sctc.livebook.livebookfragment.contract;

import org.json.JSONArray;

public interface LiveBookContract {

     interface Presenter {
        void getLiveBooks();
    }

     interface View{

        void hideLoading();

        void showBooks(JSONArray books);

        void showLoading();

        void showUploadError(String message);

        void showInternetError();
    }
}
