/*
 * Shows a book's table of contents, where each entry is a map of strings, and moves the reader to
 * the tapped entry. Binding sets the title, its size and indent by entry type, the page label and
 * a colour strip, and highlights the selected row. A tap records the current page in
 * BookActivity's history and loads that entry's HTML file from the book folder. It then saves the
 * new current page, rewrites BookActivity's static bars and labels to switch from contents to
 * reading, and closes the loading dialog after a delay.
 */
package com.galnovel.android.store.sctc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.activity.BookActivity;
import com.galnovel.library.PageWerkzApp;

import java.io.File;
import java.util.Map;

import timber.log.Timber;

public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.MyViewHolder> {
    private String book_dir;

    private int pageNumber = 0;
    private ContentAdapter adapter;

    /**
     * Each map is expected to hold Type, Title or SubTitle, ColorHex, PageNumDisplay and PID,
     * which are read during binding and on tap.
     */
    private Map<String, String>[] contents;
    private Context context;
    /**
     * Defaults to 0, so the first entry is highlighted until a tap or setSelectedPage changes it.
     */
    private int selected;

    public ContentAdapter(Context context, @NonNull Map<String, String>[] contents, String book_dir) {
        this.context = context;
        this.contents = contents;
        this.book_dir = book_dir;
        adapter = this;
    }

    /**
     * Only stores the index; unlike the tap handler it triggers no redraw.
     */
    public void setSelectedPage(int position) {
        selected = position;
    }

    @Override
    public int getItemCount() {
        return contents.length;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_content, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        Map<String, String> info = contents[position];
        String type = info.get("Type");
        String title = "";
        int paddingLeft = 18;
        int textSize = 13;

        // Types "0" and "1" show Title at 13dp with an 18dp indent; any other type shows SubTitle
        // at 11dp with a 31dp indent, so subentries look smaller and nested.
        if (type.equals("0")) {
            title = info.get("Title");
            textSize = 13;
            paddingLeft = 18;
        } else if (type.equals("1")) {
            title = info.get("Title");
            textSize = 13;
            paddingLeft = 18;
        } else {
            title = info.get("SubTitle");
            textSize = 11;
            paddingLeft = 31;
        }

        String colorHex = info.get("ColorHex");

        String pageNumDisplay = info.get("PageNumDisplay");

        // Density converts dp to pixels for padding and width; adding 0.5 before the int cast
        // rounds to nearest.
        final float scale = context.getResources().getDisplayMetrics().density;

        holder.textViewTitle.setText("" + title);
        holder.textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        // For example, at density 2.0 an 18dp indent gives (int)(36.5) = 36 px, and 31dp gives 62
        // px.
        holder.textViewTitle.setPadding((int) (paddingLeft * scale + 0.5f), 0, 0, 0);

        holder.textPageNum.setText("" + pageNumDisplay);

        ViewGroup.LayoutParams params = holder.textViewColor.getLayoutParams();
        // The colour strip is always 8dp wide, for example 16 px at density 2.0 and 24 px at 3.0.
        params.width = (int)(8 * scale + 0.5f);
        holder.textViewColor.setLayoutParams(params);
        holder.textViewColor.setBackgroundColor(Color.parseColor(colorHex));

        // The selected row takes the entry's own colour as background. Text is black when that
        // colour is exactly "#ffffff" and white otherwise, so it stays readable.
        if (selected == position) {
            if (colorHex != null && colorHex.equals("#ffffff")) {
                holder.itemView.setBackgroundColor(Color.parseColor(colorHex));
                holder.textViewTitle.setTextColor(Color.BLACK);
            } else {
                holder.itemView.setBackgroundColor(Color.parseColor(colorHex));
                holder.textViewTitle.setTextColor(Color.WHITE);
            }

            // An entry whose page label reads "TG" overrides this with black text on the
            // color_toc_tg_bg background.
            if (holder.textPageNum.getText().equals("TG")) {
                holder.textViewTitle.setTextColor(Color.BLACK);
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.color_toc_tg_bg));
            }
        } else {
            // Unselected rows are reset to white with black text, because recycled holders may
            // carry a previous highlight.
            holder.itemView.setBackgroundColor(Color.WHITE);
            holder.textViewTitle.setTextColor(Color.BLACK);
        }

        // Copied into a final local so the click listener can show it as the subtitle.
        final String titleFinal = title;

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saved before setSelectedPage changes selected, so the previously highlighted row
                // can be redrawn below.
                final int previous = selected;
                adapter.setSelectedPage(position);
                try {

                    final BookActivity bookActivity = PageWerkzApp.getBookActivity();

                    // The callback stores the current page in the pageNumber field, which keeps
                    // its last value across taps and is what the history check below reads.
                    PageWerkzApp.getCurrentPage(PageWerkzApp.getSelectedBookID(), new BookActivity.PageNumCallBack() {
                        @Override
                        public void pageNumSuccess(String result) {
                            Timber.d("PAGE NUM RESULT %s ", result);
                            pageNumber = Integer.parseInt(result);
                        }
                    });

                    // The page is added when the history is empty or differs from the last entry.
                    // For example, with history [3] a page of 3 adds nothing, while 7 gives [3,
                    // 7].
                    if (BookActivity.histArr.size() < 1) {
                        BookActivity.histArr.add(pageNumber);
                    } else if (pageNumber != BookActivity.histArr.get(BookActivity.histArr.size() - 1)){
                        BookActivity.histArr.add(pageNumber);
                        Timber.d("CLICK HIST %s" , BookActivity.histArr.toString());
                    }

                    BookActivity.showLoadingDialog();

                    // Builds a file URL from the contents directory, the book folder, a path
                    // separator, the entry's PID and ".html".
                    String url = "file://" + PageWerkzApp.getContentsDir() + book_dir
                            + File.separator + contents[position].get("PID") + ".html";

                    Timber.e("CONTENT LENGTH" + (contents.length - 1));
                    // The row selected before this tap and the new row are both notified, so both
                    // redraw.
                    notifyItemChanged(previous);
                    selected = position;
                    notifyItemChanged(selected);
                    Timber.e("LOAD URL %s", url);
                    Timber.e("GET BOOK ACTIVITY" + PageWerkzApp.getBookActivity());
                    bookActivity.loadUrl(url);
                    Timber.d("Book search from adapter inside %s", BookActivity.isPageSearch);
                    // When the page-search flag is on, the content search box is cleared.
                    // Otherwise its text is saved as the search keywords for the new page.
                    if (BookActivity.isPageSearch) {
                        BookActivity.contentWordSearch.setText("");
                    } else {
                        String q = BookActivity.contentWordSearch.getText().toString();
                        PageWerkzApp.setSearchKeywords(q);
                    }
                    Timber.e("CHECK URL" + BookActivity.webview.getUrl());

                    String number = PageWerkzApp.getPageNum(book_dir, contents[position].get("PID"));
                    Timber.d("PG NUM IS %s", number);

                    BookActivity.txtPageNumber.setVisibility(View.VISIBLE);
                    String lastPageFromDB = PageWerkzApp.getLastRowPageNum(book_dir);
                    // The stored current page is one less than the looked-up number, so "12" saves
                    // "11". If the number does not parse as an int, the page from
                    // getSelectedPageForTOC is saved as is.
                    try {
                        int selectedPage = Integer.valueOf(number);
                        PageWerkzApp.setCurrentPage(PageWerkzApp.getSelectedBookID(), String.valueOf((selectedPage-1)));
                    } catch (Exception e) {
                        String selectedPageNum = PageWerkzApp.getSelectedPageForTOC(contents[position].get("PID"), book_dir);
                        PageWerkzApp.setCurrentPage(PageWerkzApp.getSelectedBookID(), selectedPageNum);
                        e.printStackTrace();
                    }

                    PageWerkzApp.getCurrentPage(PageWerkzApp.getSelectedBookID(), new BookActivity.PageNumCallBack() {
                        @Override
                        public void pageNumSuccess(String result) {
                            Timber.d("PAGE NUM RESULT 222 %s Result", result);
                        }
                    });


                    bookActivity.navigationShowHide();

                    // The label shows this entry's page over the book's last page, for example "Pg
                    // 12/240".
                    String pageNumber = PageWerkzApp.getPageNumber(book_dir, contents[position].get("PID"));
                    BookActivity.txtPageNumber.setText(String.format("Pg %s/%s", pageNumber, lastPageFromDB));


                    // The contents view is hidden and the web view shown, switching the screen
                    // from contents to reading; the bars below are set to the reading layout.
                    BookActivity.currentPosition = 1;
                    BookActivity.tocView.setVisibility(View.INVISIBLE);
                    BookActivity.webview.setVisibility(View.VISIBLE);

                    BookActivity.txtBookSubTitle.setText(titleFinal);
                    bookActivity.showFloatMenu();
                    BookActivity.bookBar.setVisibility(View.VISIBLE);
                    BookActivity.bookSearchBar.setVisibility(View.INVISIBLE);
                    BookActivity.wordSearchBar.setVisibility(View.INVISIBLE);
                    BookActivity.pageBar.setVisibility(View.INVISIBLE);
                    BookActivity.bottomBar.setVisibility(View.VISIBLE);
                    BookActivity.updateUserSpinner();

                    // The seek bar takes the contents row index as its progress, not the page
                    // number.
                    BookActivity.seekBar.setProgress(position);
                    BookActivity.hideBookKeyboard();

                    // The loading dialog shown earlier closes 1800 ms later on the thread that
                    // created this Handler, whether or not the page has finished loading.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BookActivity.dismissDialog();
                        }
                    }, 1800);

                    Timber.d("HIST DATA %s", BookActivity.histArr.toString());



                } catch (Exception e) {
                    // Any exception above stops the remaining steps of this tap and only prints
                    // its trace, so the screen can be left part way switched.
                    e.printStackTrace();
                }
            }
        });

    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        TextView textViewTitle;
        TextView textViewColor;
        TextView textPageNum;

        public MyViewHolder(View itemView) {
            super(itemView);
            // The three views hold the entry title, the colour strip and the page label that
            // binding fills.
            textViewTitle = itemView.findViewById(R.id.textContentTitle);
            textViewColor = itemView.findViewById(R.id.textContentColor);
            textPageNum = itemView.findViewById(R.id.txtPageNum);
        }


    }

}
