/*
 * Shows a list of class names from a JSON array, each row with a check mark. One position can be
 * marked as selected. Until setFirstTime is called, every row is drawn the same way: black text
 * with an empty oval. After that, the selected row shows blue text and a check, and the others
 * show grey text and an oval. setSelected notifies both the old and the new row, so only those two
 * rebind.
 */
package com.galnovel.android.store.sctc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovel.android.store.sctc.R;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ClassAdapter extends RecyclerView.Adapter<ClassAdapter.MyViewHolder> {

    private ClassAdapter adapter;

    private JSONArray classes;
    private Context context;

    /**
     * While this is true, selected is ignored when binding.
     */
    private boolean isFirstTime = true;
    /**
     * Starts at 0, so the first row is the one marked once first-time mode ends.
     */
    private int selected;

    SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    SimpleDateFormat outFormat = new SimpleDateFormat("dd MMM yy");
    SimpleDateFormat fullFormat = new SimpleDateFormat("dd MMM yy hh:mm:ss aaa");

    public ClassAdapter(Context context, JSONArray classes) {
        this.context = context;
        this.classes = classes;
        adapter = this;

        selected = 0;
    }

    /**
     * The old position is saved before the update, so both the row losing the mark and the row
     * gaining it are redrawn; for example a move from 2 to 5 rebinds rows 2 and 5.
     */
    public void setSelected(int position) {
        int tmp = selected;
        selected = position;
        notifyItemChanged(tmp);
        notifyItemChanged(position);
    }

    public int getSelected() {
        return selected;
    }

    public void setFirstTime(boolean enable) {
        // Any call, whatever the argument, ends first-time mode for good; nothing here sets it
        // back to true.
        isFirstTime = false;
    }

    public boolean getFirstTime() {
        return isFirstTime;
    }

    @Override
    public int getItemCount() {
        return classes.length();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_class, parent, false);
        MyViewHolder vh = new MyViewHolder(itemView);
        return vh;
    }


    /**
     * Replaces the data with a new empty array and does not notify, so the count drops to 0 only
     * when the view next asks.
     */
    public void clear() {

        classes = null;
        classes = new JSONArray();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        String cur = null;
        try {
            JSONObject c = (JSONObject) classes.get(position);
            // Rows read the "Class" key; if it is missing the catch leaves the text from the
            // holder's last use and only the colours below are updated.
            cur = c.getString("Class");
            holder.txtClassName.setText(cur);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (isFirstTime) {
            holder.txtClassName.setTextColor(Color.parseColor("#000000"));
            holder.imgChecked.setBackgroundResource(R.drawable.ic_oval);
        } else {

            Timber.e("SELECTED " + selected + "POSITION" + position);
            // Change text color for the checked row
            // Add image for the checked row
            if (selected == position) {
                holder.txtClassName.setTextColor(Color.parseColor("#3878de"));
                holder.imgChecked.setBackgroundResource(R.drawable.ic_checked);

            } else {
                holder.txtClassName.setTextColor(Color.parseColor("#393939"));
                holder.imgChecked.setBackgroundResource(R.drawable.ic_oval);

            }
        }



    }

    /**
     * Appends to the current array without notifying the view.
     */
    public void add(JSONObject jsonObject) {
        classes.put(jsonObject);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        TextView txtClassName;
        ImageView imgChecked;

        public MyViewHolder(View itemView) {
            super(itemView);
            txtClassName = (TextView) itemView.findViewById(R.id.txtClassName);
            imgChecked = (ImageView) itemView.findViewById(R.id.iv_check_image);

        }


    }

}
