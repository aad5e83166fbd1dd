/*
 * Feeds a spinner from a JSON array of user objects, building each row from the object's "avatar"
 * and "displayname" fields. getView inflates a new row on every call. It loads the avatar with
 * Glide when the network is available and a default profile image when it is not. It then tints
 * the row whose index equals the value last passed to setSelectedItem.
 */
package com.galnovel.android.store.sctc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.PageWerkzApp;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomSpinnerAdapter extends BaseAdapter {


    Context context;
    JSONArray userList = new JSONArray();
    LayoutInflater inflter;
    /**
     * Index of the highlighted row; it starts at 0, so the first user is tinted until
     * setSelectedItem is called.
     */
    private int selected;
    /**
     * Glide target size in pixels, recomputed on each getView: 50 on tablets, 30 otherwise.
     */
    int ratio = 0;



    public CustomSpinnerAdapter(Context applicationContext, JSONArray userList ) {
        this.context = applicationContext;
        this.userList = userList;

        inflter = (LayoutInflater.from(applicationContext));
    }

    public void setSelectedItem(int position){
        this.selected = position;
    }
    @Override
    public int getCount() {
        return userList.length();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // The recycled view argument is overwritten, so each row is a fresh inflation with the
        // layout's default background.
        view = inflter.inflate(R.layout.custom_spinner_items, null);
        ImageView icon = (ImageView) view.findViewById(R.id.imageView);
        TextView names = (TextView) view.findViewById(R.id.textView);
        names.setTypeface(PageWerkzApp.roboLight);

        if (PageWerkzApp.isTablet()){
            ratio = 50;
        }else{
            ratio = 30;
        }

        try {
            //check condition for offline

                if (Utality.isNetworkAvailable()) {
                    Glide.with(context).load(userList.getJSONObject(i).getString("avatar")).override(ratio, ratio).fitCenter().placeholder(R.mipmap.ic_launcher).
                            into(icon);
                } else {
                    Glide.with(context).load(R.drawable.profile_default).override(ratio, ratio).fitCenter().placeholder(R.drawable.profile_default).into(icon);
                }
                names.setText(PageWerkzApp.getFileNameWithoutAtSign(userList.getJSONObject(i).getString("displayname")));

                // Only the matching row gets the fixed highlight colour; the others keep the
                // default because no row is reused.
                if ( selected == i){
                    view.setBackgroundColor( Color.parseColor ( "#EBEAEA") ) ;
                }


        } catch (JSONException e) {
            // A missing key only logs the trace, and the row is still returned, possibly without
            // its image or name.
            e.printStackTrace();
        }




        return view;
    }
}
