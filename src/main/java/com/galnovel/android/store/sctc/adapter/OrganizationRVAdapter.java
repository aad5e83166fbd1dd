/*
 * Shows the organisations from a JSON array as tappable rows and tracks one chosen row, drawn with
 * a blue name and a checked icon while the others get grey text and an empty oval. A tap moves the
 * choice, redraws only the old and new rows, then reports the position to the listener set through
 * setOnImageClickListener. The caller can then read the matching entry from its own array, since
 * the adapter keeps the array it was given rather than a copy.
 */
package com.galnovel.android.store.sctc.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovel.android.store.sctc.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The organisations a multi-organisation login reply offers, one row each with the
 * organisation's name. A tap reports the row's position; the last tapped row is the one the
 * callers keep, so that row is the one shown as chosen.
 */
public class OrganizationRVAdapter extends RecyclerView.Adapter<OrganizationRVAdapter.MyViewHolder> {
    private final JSONArray organizations;
    private OnImageClickListener onImageClickListener;
    /**
     * -1 means no row is chosen, so a new adapter starts with every row unselected; only a tap
     * changes it.
     */
    private int selected = -1;

    /**
     * Receives the adapter position of every tapped row, including a tap on the row that is
     * already chosen.
     */
    public interface OnImageClickListener {
        void onClick(int position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView txtOrganizationName;
        ImageView imgChecked;

        public MyViewHolder(View view) {
            super(view);
            txtOrganizationName = (TextView) view.findViewById(R.id.txtOrganizationName);
            imgChecked = (ImageView) view.findViewById(R.id.iv_check_image);
        }
    }

    /**
     * A null array is accepted: getItemCount then reports zero rows, so onBindViewHolder never
     * reads it.
     */
    public OrganizationRVAdapter(JSONArray organizations) {
        this.organizations = organizations;
    }

    public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
        this.onImageClickListener = onImageClickListener;
    }

    @Override
    public int getItemCount() {
        return organizations == null ? 0 : organizations.length();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_organization, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // optJSONObject gives null for a non-object entry, which also falls back to the numbered
        // name; for example, position 2 shows "Organization 3".
        JSONObject obj = organizations.optJSONObject(position);
        // "Organization" holds the display name; a row without it is numbered instead.
        String name = obj == null ? "" : obj.optString("Organization", "");
        if (name.equals("")) {
            name = "Organization " + (position + 1);
        }
        holder.txtOrganizationName.setText(name);

        // Rows are recycled, so both branches set colour and icon; setting only the chosen look
        // would leave stale checks on reused rows.
        if (selected == position) {
            holder.txtOrganizationName.setTextColor(Color.parseColor("#3878de"));
            holder.imgChecked.setBackgroundResource(R.drawable.ic_checked);
        } else {
            holder.txtOrganizationName.setTextColor(Color.parseColor("#393939"));
            holder.imgChecked.setBackgroundResource(R.drawable.ic_oval);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not captured from the bind argument, because a
                // row can move after binding; NO_POSITION means the row is being removed, so the
                // tap is dropped.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // Example: row 1 chosen, tap row 3: selected becomes 3 and rows 3 and 1 rebind.
                // Tapping row 3 again redraws nothing but still reports 3.
                if (selected != pos) {
                    int previous = selected;
                    selected = pos;
                    notifyItemChanged(pos);
                    if (previous != -1) {
                        notifyItemChanged(previous);
                    }
                }
                if (onImageClickListener != null) {
                    onImageClickListener.onClick(pos);
                }
            }
        });
    }
}
