/*
 * Shows book cards from a JSON array. Each card's cover is loaded from the thumbnail base URL plus
 * its "Thumbnail" field, and its background colour comes from its "Color" field. Tapping a card
 * opens MyDetailActivity with the book's JSON, its position and an update flag of "1". On Lollipop
 * and later this goes through MyDetailActivity.launch with the cover as shared view, and before
 * that through a plain Intent. Each bind also starts an entry animation whose direction depends on
 * whether the position is past the last one bound, and onViewDetachedFromWindow stops it.
 */
package com.galnovel.android.store.sctc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.activity.MyDetailActivity;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.PageWerkzApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NewReleasedAdapter extends RecyclerView.Adapter<NewReleasedAdapter.MyViewHolder> {

    private CallBackAPI mCallBack;
    private Context mContext;
    private JSONArray mBooks;
    /**
     * Starts at -1 so the first row bound, position 0, counts as moving forward and slides up from
     * the bottom.
     */
    private int lastAnimatedPosition = -1;


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public ImageView thumbnail;
        private LinearLayout rootBook;
        private View oneDP;


        public MyViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.bookName);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            rootBook = (LinearLayout) view.findViewById(R.id.rootBook);
            oneDP = view.findViewById(R.id.oneDP);

        }
    }


    public NewReleasedAdapter(Context mContext, JSONArray mBooks, CallBackAPI mCallbackAPI) {
        this.mContext = mContext;
        this.mBooks = mBooks;
        this.mCallBack = mCallbackAPI;
    }



    @Override
    public int getItemCount() {
        // Both branches return the array length, so an empty array yields 0 rows.
        if (mBooks.length()== 0){
            return  0;
        }else{
            return mBooks.length();
        }
    }

    @Override
    public void onViewDetachedFromWindow(final MyViewHolder holder) {
        // Clears any running entry animation so a recycled view does not carry it into its next
        // position.
        holder.itemView.clearAnimation();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_library, parent, false);


        return new MyViewHolder(itemView);
    }

    /**
     * Replaces the array with an empty one without notifying, so the caller must refresh the
     * RecyclerView.
     */
    public void clear() {
        mBooks = null;
        mBooks = new JSONArray();
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {


        // These empty defaults matter when a read fails: if "Thumbnail" is missing, both stay
        // empty, the cover request uses the bare base URL and the card takes the default palette
        // colour.
        String imageURL = "";
        String colorCode = "";



        try {
            JSONObject obj = (JSONObject) mBooks.get(position);
            imageURL = obj.getString("Thumbnail");
            colorCode = obj.getString("Color");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses the application context, so the load is not tied to an Activity's lifecycle; the
        // placeholder shows until the image arrives.
        Glide.with(PageWerkzApp.getAppContext()).load(PageWerkzApp.URL_THUMBNAIL + imageURL)
                .placeholder(R.drawable.cover_placeholder).into(holder.thumbnail);

        if (!colorCode.equals("")) {
            try {
                // Is the colorcode proper hexadecimal value
                if (colorCode.startsWith("#")) {

                    Timber.i("COLOR WITH #");

                    // A "#" value is a comma-separated pair, and only the second entry is applied:
                    // "#112233,#445566" paints both views #445566. A value without a comma throws
                    // on colorList[1] and is caught below, giving palette index 1.
                    String colorList[] = colorCode.split(",");

                    Timber.i("COLOR 0" + colorList[0]);


                    System.out.print(colorList[0]);
                    Timber.i("COLOR 1" + colorList[1]);
                    System.out.print(colorList[1]);

                    holder.rootBook.setBackgroundColor(Color.parseColor(colorList[1]));
                    holder.oneDP.setBackgroundColor(Color.parseColor(colorList[1]));

                } else {
                    // Otherwise the value is a palette index 0 to 15; any other number falls back
                    // to index 1, and so does malformed or non-numeric text, in the catch.
                    int num = Integer.parseInt(colorCode);

                    // Is the colorcode valid or not
                    if (num >= 0 && num <= 15) {
                        // rootBook and oneDP always receive the same colour in every branch.
                        holder.rootBook.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(colorCode))));
                        holder.oneDP.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(colorCode))));
                    } else {
                        holder.rootBook.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
                        holder.oneDP.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
                    }
                }
            } catch (Exception e) {
                // Any failure in this block, such as a missing second entry or a colour string
                // Color.parseColor rejects, falls back to palette index 1 for both views.
                e.printStackTrace();
                holder.rootBook.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
                holder.oneDP.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
            }
        }else {
            // An empty Color field, including the case where reading it failed above, also uses
            // palette index 1.
            holder.rootBook.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
            holder.oneDP.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    View sharedView = view.findViewById(R.id.thumbnail);
                    try {
                        JSONObject obj = mBooks.getJSONObject(position);
                        // mContext must be an Activity here, since it is cast for the
                        // shared-element launch.
                        MyDetailActivity.launch((Activity) mContext, position, sharedView, obj.toString(), "1");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        JSONObject obj = mBooks.getJSONObject(position);
                        // The pre-Lollipop path sends the same data as Intent extras, with the
                        // position as a string; FLAG_ACTIVITY_NEW_TASK lets the start succeed from
                        // a non-Activity context.
                        Intent dataIntent = new Intent(mContext, MyDetailActivity.class);
                        dataIntent.putExtra("BOOK JSON OBJECT", obj.toString());
                        dataIntent.putExtra("isUpdate", "1");
                        dataIntent.putExtra("position", position + "");
                        dataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(dataIntent);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }
        });

        // Picks the animation by comparing with the last bound position: after binding 4, binding
        // 5 slides up from the bottom, while binding 3 slides down from the top.
        Animation animation = AnimationUtils.loadAnimation(PageWerkzApp.getAppContext(), (position > lastAnimatedPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);
        lastAnimatedPosition = position;
    }

}
