/*
 * Shows books from a JSON array as cover cards in a RecyclerView, and opens a detail screen when a
 * card is tapped. onCreateViewHolder inflates a cell, and onBindViewHolder fills it from the book
 * object at that position. Binding sets the title, the cover image, a downloaded tick and a title
 * background colour. It also attaches the tap handler that starts the live-book or regular detail
 * activity. Two flags set from outside (live book, book store) decide which marks and buttons show
 * and which screen a tap opens, so set them before the list binds.
 */
package com.galnovel.android.store.sctc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.activity.LiveBookDetailActivity;
import com.galnovel.android.store.sctc.activity.MyDetailActivity;
import com.galnovel.android.store.sctc.model.ItemClickListener;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.PageWerkzApp;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BookAdapter extends RecyclerView.Adapter<BookAdapter.MyViewHolder> {

    private final LayoutInflater inflater;
    /**
     * className starts empty and classID stays null until their setters run; both are sent only as
     * extras to the live-book detail screen.
     */
    private String className = "";
    private String classID;

    /**
     * Both flags are read on every bind and every tap, so changing them affects only rows bound or
     * tapped afterwards.
     */
    private boolean isBookStore = false;
    private boolean isLiveBook = false;

    /**
     * The array is kept by reference; item count, binding and taps all read this same object until
     * clear() swaps it.
     */
    public BookAdapter(Context context, JSONArray books, CallBackAPI callBack) {
        this.inflater = LayoutInflater.from(context);
        mBooks = books;
        mContext = context;
        mCallBack = callBack;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void enableLiveBook() {
        isLiveBook = true;
    }

    public void disableLiveBook() {
        isLiveBook = false;
    }

    public void enableBookStore() {
        isBookStore = true;
    }

    public void disableBookStore() {
        isBookStore = false;
    }

    private CallBackAPI mCallBack;

    /**
     * Looks up the cell's views once, so binding only sets values on them.
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView txtTitle;
        ImageView imgCover;
        ImageButton btnMore;
        CardView bookView;
        ImageView ivDownloaded;

        public MyViewHolder(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtTitle.setTypeface(PageWerkzApp.roboLight);
            imgCover = itemView.findViewById(R.id.bookThumbnail);
            btnMore = itemView.findViewById(R.id.btnMore);
            ivDownloaded = itemView.findViewById(R.id.iv_finish);
            bookView = itemView.findViewById(R.id.bookView);

            // onBindViewHolder sets its own click listener on itemView, which replaces this one
            // after the first bind.
            itemView.setOnClickListener(this);

        }

        ItemClickListener clickListener;


        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            // Passes the view, the holder's position and false to whatever listener was set
            // through setClickListener.
            clickListener.onClick(v, getPosition(), false);
        }

    }

    private Context mContext;
    private JSONArray mBooks;

    public String getClassID() {
        return classID;
    }

    public void setClassID(String classID) {
        this.classID = classID;
    }

    @Override
    public int getItemCount() {
        return mBooks.length();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The locals start empty so the download check and colour steps still run when reading the
        // JSON fails part way.
        JSONObject cur;
        String url = "";
        String color = "";
        String idBook = "";
        try {
            // A missing Url, Color or idBook reads as an empty string, so the title and cover are
            // still set. Binding goes on with those defaults.
            cur = (JSONObject) mBooks.get(position);
            // getString throws when Book or Thumbnail is absent; the catch then leaves url, color
            // and idBook as empty strings, because they are read after these two.
            String title = cur.getString("Book");
            String cover = cur.getString("Thumbnail");
            url = cur.optString("Url");

            color = cur.optString("Color");
            idBook = cur.optString("idBook");

            holder.txtTitle.setText(title);

            // The cover URL is the fixed thumbnail base plus the Thumbnail value; the placeholder
            // drawable shows until the load finishes.
            Glide.with(mContext).load(com.galnovel.library.PageWerkzApp.URL_THUMBNAIL + cover).placeholder(R.drawable.cover_placeholder).into(holder.imgCover);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //FOR LOCAL BOOKS SHOWING FINISH IMAGE
        if (PageWerkzApp.isBookinDB(idBook)) {
            // The folder is the contents directory joined with the Url's file name minus its
            // extension, so the same Url always maps to the same folder.
            String unzipFolderPath = PageWerkzApp.getContentsDir() + PageWerkzApp.getFileNameWithoutExt(url);
            File unzipfolder = new File(unzipFolderPath);
            if (unzipfolder.exists()) {
                if (isLiveBook) {
                    holder.ivDownloaded.setVisibility(View.INVISIBLE);
                } else {
                    holder.ivDownloaded.setVisibility(View.VISIBLE);
                }
            } else {
                holder.ivDownloaded.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.ivDownloaded.setVisibility(View.INVISIBLE);
        }

        if (!color.equals("")) {
            try {
                // A value starting with "#" is not parsed as a number; it takes the comma-split
                // branch below. A malformed value lands in the catch and falls back to colour 1.
                int colorVal = color.startsWith("#") ? 0 : Integer.parseInt(color);
                // For example "7" gives getColorBottom(7), while "20" or "-1" fall outside 0 to 15
                // and use colour 1.
                if (colorVal >= 0 && colorVal <= 15) {
                    if ((color.startsWith("#"))) {
                        Timber.i("COLOR WITH #");
                        // For a value like "#aa0000,#00aa00" only the part after the first comma,
                        // "#00aa00", becomes the background. A value with no comma throws on
                        // colors[1] and the catch applies colour 1.
                        String[] colors = color.split(",");
                        Timber.i("COLOR 0" + colors[0]);
                        System.out.print(colors[0]);

                        Timber.i("COLOR 1" + colors[1]);
                        System.out.print(colors[1]);

                        holder.txtTitle.setBackgroundColor(Color.parseColor(colors[1]));


                    } else {

                        holder.txtTitle.setBackgroundColor(
                                Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(color))));
                    }

                } else {
                    holder.txtTitle.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
                }

            } catch (Exception e) {
                e.printStackTrace();
                holder.txtTitle.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
            }

        } else {
            // An empty or missing Color also uses colour 1, so every bound row gets a background.
            holder.txtTitle.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
        }

        // A new listener is set on every bind and captures that bind's position, which is why
        // position is final.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Timber.d("Is LIVEBOOK " + isLiveBook);
                if (isLiveBook) {
                    try {
                        Intent i = new Intent(mContext, LiveBookDetailActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The tap reads the book again from mBooks at the captured position, so it
                        // sends whatever object sits there at tap time.
                        JSONObject obj = mBooks.getJSONObject(position);
                        String folderPath = PageWerkzApp.getContentsDir() + PageWerkzApp.getFileNameWithoutExt(obj.getString("Url"));
                        Timber.e("CHECK FOLDER" + new File(folderPath).exists());
                        Timber.e("CHECK BOOK OBJ" + obj.toString());
                        i.putExtra("BOOK JSON OBJECT", obj.toString());
                        i.putExtra("CLASS_ID", classID);
                        i.putExtra("localBook", "1");
                        i.putExtra("className", className);
                        i.putExtra("position", "" + position);
                        i.putExtra("LIVEBOOK", "true");
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On Lollipop and later the thumbnail view is handed to
                    // MyDetailActivity.launch; older versions start the activity with a plain
                    // intent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Call some material design APIs here
                        View imageView = view.findViewById(R.id.bookThumbnail);

                        try {
                            JSONObject book = mBooks.getJSONObject(position);
                            // The cast requires the adapter to have been built with an Activity
                            // context whenever this branch runs.
                            MyDetailActivity.launch((Activity) mContext, position, imageView, book.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Implement this feature without material design

                        try {
                            JSONObject book = mBooks.getJSONObject(position);
                            Intent detailIntent = new Intent(mContext, MyDetailActivity.class);
                            detailIntent.putExtra("BOOK JSON OBJECT", book.toString());
                            detailIntent.putExtra("position", "" + position);
                            // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is
                            // not an Activity.
                            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(detailIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });

        // The more button is hidden while either flag is set and shown again once both are off.
        if (isBookStore || isLiveBook) {
            holder.btnMore.setVisibility(View.INVISIBLE);
        } else {
            holder.btnMore.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the cell itself.
        View root = inflater.inflate(R.layout.layout_book_cell, viewGroup, false);
        return new MyViewHolder(root);
    }

    /**
     * Swaps in a new empty array, so getItemCount returns 0. No notify call is made here, so rows
     * on screen change only after the caller notifies.
     */
    public void clear() {

        mBooks = null;
        mBooks = new JSONArray();

        Timber.e("LOCAL BOOK CLEAR" + mBooks);

    }
}
