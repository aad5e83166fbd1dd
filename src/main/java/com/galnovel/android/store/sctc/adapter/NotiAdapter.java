/*
 * Shows notifications from a JSON array; every row layout holds four sections, and the "type"
 * field decides which one is visible. onBindViewHolder sends "assignment", "feedbackReturn" and
 * "others" to helpers that each show their own section, hide the other three and fill it from the
 * object and its "details" child. Because holders are recycled, hiding the other sections is what
 * clears a previous row's content. A type that matches no case leaves the holder as it was last
 * bound. Dates are displayed as received, without reformatting.
 */
package com.galnovel.android.store.sctc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galnovel.android.store.sctc.R;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.PageWerkzApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NotiAdapter extends RecyclerView.Adapter<NotiAdapter.MyViewHolder> {

    private Context mContext;
    private JSONArray notiList;
    private CallBackAPI mCallBack;
    /**
     * Built once from the constructor's context and reused for every row inflation.
     */
    private final LayoutInflater inflater;

    public NotiAdapter(Context context, JSONArray notiList,CallBackAPI callAPI) {
        inflater = LayoutInflater.from(context);
        this.notiList = notiList;
        this.mContext = context;
        this.mCallBack = callAPI;
    }

    @Override
    public int getItemCount() {
        return notiList.length();
    }

    /**
     * Looks up the views of all four sections once, so binding only toggles visibility and sets
     * text.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {


        /**
         * Fields are grouped by section: assignment, submit, warning (used by "others"), then
         * feedback.
         */
        TextView txtAssignDate,txtFrom,activtyName,bookName,dueDate,message;
        TextView txtSubmitDate, submitSuccess, txtSubmitBook ;
        TextView txtWarningDate, warningMsg;
        TextView txtFeedbackDate, txtGradeFrom, feedBackBookName, feedbackActivityName, feedbackGrade;
        ImageView imgCover;
        Button btnGoBook;
        RelativeLayout assignLayout,submitLayout,warningLayout, feedbackLayout;
        ImageView feedbackCover;




        public MyViewHolder(View itemView) {
            super(itemView);

            assignLayout = (RelativeLayout) itemView.findViewById(R.id.assignLayout);
            submitLayout = (RelativeLayout) itemView.findViewById(R.id.submitLayout);
            warningLayout = (RelativeLayout) itemView.findViewById(R.id.warningLayout);
            feedbackLayout = (RelativeLayout) itemView.findViewById(R.id.feedbackLayout);


            txtAssignDate = (TextView) itemView.findViewById(R.id.txtDateTime);
            imgCover = (ImageView) itemView.findViewById(R.id.imgCover);
            txtFrom = (TextView) itemView.findViewById(R.id.txtFrom);
            activtyName = (TextView) itemView.findViewById(R.id.txtAssignActivityName);
            bookName = (TextView) itemView.findViewById(R.id.txtAssignBookName);
            dueDate = (TextView) itemView.findViewById(R.id.txtDueDate);
            message = (TextView) itemView.findViewById(R.id.txtMessage);

            txtSubmitDate = (TextView) itemView.findViewById(R.id.txtSubmitDate);
            submitSuccess = (TextView) itemView.findViewById(R.id.txtSubmitText);
            txtSubmitBook = (TextView) itemView.findViewById(R.id.txtSubmitBook);

            txtWarningDate = (TextView) itemView.findViewById(R.id.txtWarningDate);
            warningMsg = (TextView) itemView.findViewById(R.id.txtWarningMsg);

            txtFeedbackDate = (TextView) itemView.findViewById(R.id.txtFeedbackDate);
            feedbackCover = (ImageView) itemView.findViewById(R.id.feedbackCover);
            txtGradeFrom = (TextView) itemView.findViewById(R.id.txtFeedBackFrom);
            feedBackBookName = (TextView) itemView.findViewById(R.id.txtFeedBackBookName);
            feedbackActivityName = (TextView) itemView.findViewById(R.id.txtFeedbackActivityName);
            feedbackGrade = (TextView) itemView.findViewById(R.id.txtGraded);


            btnGoBook = (Button) itemView.findViewById(R.id.btnGoAssignment);

        }
    }

    @Override
    public NotiAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent with attachToRoot false, leaving the RecyclerView to attach
        // the row itself.
        View view = inflater.inflate(R.layout.row_noti, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Swaps in an empty array without notifying, so the caller must refresh the RecyclerView
     * before the rows disappear.
     */
    public void clear() {
        notiList = null;
        notiList = new JSONArray();
        Timber.e("LOCAL BOOK CLEAR"+notiList);
    }

    @Override
    public void onBindViewHolder(NotiAdapter.MyViewHolder holder, int position) {

        try {


            // A missing "type" throws JSONException, which is logged, and the row's views stay as
            // they were.
            JSONObject obj = (JSONObject) notiList.get(position);
            String type = obj.getString("type");

            // Case-sensitive string switch; "submit" goes to showSubmitNoti, and any other value
            // matches no case.
            switch (type) {
                case "assignment":{
                    showAssignNoti (obj, holder);
                    break;
                }case "submit":{
                    showSubmitNoti (obj, holder);
                    break;
                }case "others":{
                    showOthersNoti (obj, holder);
                    break;
                }case "feedbackReturn":{
                    showFeedbackNoti (obj, holder);
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Every field is read before any view is set, so one missing key, at the top level or in
     * "details", leaves the feedback section visible but still holding its previous text. The
     * grade line joins score and baseScore, so "8" and "10" display as "8 / 10 You have unlocked
     * achievement".
     */
    private void showFeedbackNoti(JSONObject obj, MyViewHolder holder) {
        // Visibility is switched before parsing, so this section shows even when a read below
        // fails.
        holder.feedbackLayout.setVisibility(View.VISIBLE);
        holder.submitLayout.setVisibility(View.GONE);
        holder.warningLayout.setVisibility(View.GONE);
        holder.assignLayout.setVisibility(View.GONE);
        try {
            String idNotification = obj.getString("_id");
            String message = obj.getString("message");
            String date = obj.getString("date");
            String idUser = obj.getString("idUser");
            String idOrganization = obj.getString("idOrganization");
            JSONObject details = obj.getJSONObject("details");

            String bookName = details.getString("book");
            String idBook = details.getString("idBook");
            String coverImage = details.getString("bookCover");
            String idActivity = details.getString("activityId");
            String activityName = details.getString("activity");
            String fromName = details.getString("displayName");
            String deadLine = details.getString("dueDate");
            String gradeScore = details.getString("score");
            String baseScore = details.getString("baseScore");

            holder.txtFeedbackDate.setText(date);
            // The cover URL is the thumbnail base plus bookCover, with a placeholder shown until
            // it loads.
            Glide.with(PageWerkzApp.getAppContext()).load(PageWerkzApp.URL_THUMBNAIL + coverImage)
                    .placeholder(R.drawable.cover_placeholder).into(holder.feedbackCover);
            holder.txtGradeFrom.setText("Teacher "+fromName+" has graded activity:");
            holder.feedbackActivityName.setText(activityName);
            holder.feedBackBookName.setText(bookName);
            holder.feedbackGrade.setText(gradeScore+" / " +baseScore +" You have unlocked achievement");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires _id, message, date, idUser and idOrganization to be present even though only date
     * and message are shown; a missing one skips both setText calls.
     */
    private void showOthersNoti(JSONObject obj, MyViewHolder holder) {
        holder.warningLayout.setVisibility(View.VISIBLE);
        holder.submitLayout.setVisibility(View.GONE);
        holder.assignLayout.setVisibility(View.GONE);
        holder.feedbackLayout.setVisibility(View.GONE);
        try {
            String idNotification = obj.getString("_id");
            String message = obj.getString("message");
            String date = obj.getString("date");
            String idUser = obj.getString("idUser");
            String idOrganization = obj.getString("idOrganization");


                // The warning section shows only the date and the top-level message; nothing is
                // read from details for this type.
                holder.txtWarningDate.setText(date);
                holder.warningMsg.setText(message);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showSubmitNoti(JSONObject obj, MyViewHolder holder) {

    }


    /**
     * Uses the same read-first order as showFeedbackNoti, so a missing top-level or details key
     * means nothing below is set. On success it fills the date, cover, sender line, activity and
     * book names, the raw dueDate and the message.
     */
    private void showAssignNoti(JSONObject obj, MyViewHolder holder) {
        holder.assignLayout.setVisibility(View.VISIBLE);
        holder.submitLayout.setVisibility(View.GONE);
        holder.warningLayout.setVisibility(View.GONE);
        holder.feedbackLayout.setVisibility(View.GONE);
        try {


            String idNotification = obj.getString("_id");
            String message = obj.getString("message");
            String date = obj.getString("date");
            String idUser = obj.getString("idUser");
            String idOrganization = obj.getString("idOrganization");
            JSONObject details = obj.getJSONObject("details");

            String bookName = details.getString("book");
            String idBook = details.getString("idBook");
            String coverImage = details.getString("bookCover");
            String idActivity = details.getString("activityId");
            String activityName = details.getString("activity");
            String fromName = details.getString("displayName");
            String deadLine = details.getString("dueDate");

            holder.txtAssignDate.setText(date);
            // The cover loads through the application context with the same base URL and
            // placeholder as the feedback card.
            Glide.with(PageWerkzApp.getAppContext()).load(PageWerkzApp.URL_THUMBNAIL + coverImage)
                    .placeholder(R.drawable.cover_placeholder).into(holder.imgCover);
            holder.txtFrom.setText("Teacher "+fromName+" has assigned activity:");
            holder.activtyName.setText(activityName);
            holder.bookName.setText(bookName);
            holder.dueDate.setText(deadLine);
            holder.message.setText(message);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
