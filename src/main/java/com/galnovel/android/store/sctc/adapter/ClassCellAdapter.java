/*
 * Shows class names from a JSON array as rows with a check mark, for choosing one class. Each
 * row's name comes from the "classname" key. Until setFirstTime is called, all rows are drawn
 * alike with an oval. After that, the position in selected gets blue text and a check, and the
 * other rows get grey text and an oval. setSelected redraws the previously marked row and the new
 * one.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ClassCellAdapter extends RecyclerView.Adapter<ClassCellAdapter.MyViewHolder> {

    private ClassCellAdapter adapter;

    private JSONArray classes;
    private Context context;

    /**
     * Holds the id given to setBookID; nothing shown here reads it.
     */
    private String Book = "";
    private String SelectedClass = "";

    private boolean isFirstTime = true;
    /**
     * Never set in the constructor, so it starts at Java's default 0.
     */
    private int selected;

    public ClassCellAdapter(Context context, JSONArray classes) {
        this.context = context;
        this.classes = classes;
        adapter = this;
    }

    /**
     * Notifies the old position before the new one, so both rows rebind with the updated selected
     * value.
     */
    public void setSelected(int position) {
        int tmp = selected;
        selected = position;
        notifyItemChanged(tmp);
        notifyItemChanged(position);
    }

    public void setFirstTime(boolean enable) {
        // The argument is not read: every call switches to the selected-row colouring.
        isFirstTime = false;
    }

    public void setBookID(String bookID) {
        Book = bookID;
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
     * A fresh empty array replaces the data; no notify call is made here.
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
            // Uses the lower-case "classname" key; a missing key skips the setText and leaves the
            // previous text in a recycled row.
            cur = c.getString("classname");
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
     * Adds to the end of the array; callers must notify the view for the new row to appear.
     */
    public void add(JSONObject jsonObject) {
        classes.put(jsonObject);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        TextView txtClassName;
        ImageView imgChecked;

        public MyViewHolder(View itemView) {
            super(itemView);
            txtClassName = itemView.findViewById(R.id.txtClassName);
            imgChecked = itemView.findViewById(R.id.iv_check_image);

        }


    }

}
