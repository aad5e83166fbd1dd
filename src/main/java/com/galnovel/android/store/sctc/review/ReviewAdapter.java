/*
 * Drives an expandable list of Review parents with Student children, and serves as the network
 * callback for actions started from its rows. Every parent and child holder is bound with this
 * adapter as its CallBackAPI, so closing an assignment and uploading feedback report back to
 * onSuccess here. A successful upload triggers a submission count request. The reply to that
 * request is compared with the local count, and if the server holds more the user is told to
 * download submissions.
 */
package com.galnovel.android.store.sctc.review;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.activity.MyDetailActivity;
import com.galnovel.android.store.sctc.fragment.ReviewFragment;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ReviewAdapter  extends ExpandableRecyclerAdapter<Review, Student,ReviewViewHolder, StudentViewHolder>implements CallBackAPI {
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aa");
    private LayoutInflater mInflater;
    private CallBackAPI callback;
    private Context mContext;
    private List<Review>mReviewList;
    private ReviewViewHolder reviewHolder;
    private StudentViewHolder studentHolder;
    /**
     * The list passed in is handed to the base adapter and also kept in mReviewList, so
     * onBindChildViewHolder can look up the parent Review by position. Both must stay the same
     * list for that lookup to match.
     */
    public ReviewAdapter(Context context,@NonNull List<Review> reviewList) {
        super(reviewList);
        mReviewList=reviewList;
        mInflater = LayoutInflater.from(context);
        // Handed to every holder in bind, so results of the calls those holders start arrive in
        // this adapter's onSuccess.
        callback=this;
        mContext=context;
    }
    public void clear() {
        mReviewList=null;
        mReviewList = new ArrayList<Review>();
    }

    @NonNull
    @UiThread
    @Override
    public ReviewViewHolder onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.review_viewholder, parentViewGroup, false);
           return new ReviewViewHolder(view);
    }

    @NonNull
    @UiThread
    @Override
    public StudentViewHolder onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.studentview_holder, childViewGroup, false);
            return new StudentViewHolder(view);
    }

    @UiThread
    @Override
    public void onBindParentViewHolder(@NonNull ReviewViewHolder parentViewHolder, int position,
                                       @NonNull Review review) {
        parentViewHolder.bind(review,callback,mContext);

    }

    @UiThread
    @Override
    public void onBindChildViewHolder(@NonNull StudentViewHolder childViewHolder, int position, int childPosition,
                                      @NonNull Student student) {
        // The position given here is used directly as an index into the parent list. The lookup is
        // only correct if that index maps to the owning Review in mReviewList.
        Review detail=mReviewList.get(position);
        Timber.i("CHILD POSITION "+childPosition);
        Timber.i("idAssignment "+detail.getIdAssignment(),detail.getChildList().size()+ " CHILD");
        childViewHolder.bind(detail,student,callback,childPosition,mContext,detail.getChildList().size());

    }


    @Override
    public void onStart(String value, CallBackSource source) {

    }

    @Override
    public void onScroll(CallBackSource source) {

    }

    @Override
    public void onScrollTop(CallBackSource source) {

    }

    @Override
    public void onScrollBottom(CallBackSource source) {

    }

    @Override
    public void onSuccess(String response, CallBackSource source) {
        Timber.i("SOURCE "+source.toString());
        // Only the four sources below are handled; any other source reaching onSuccess is ignored.
        if(source== CallBackSource.CLOSE_ASSIGNMENT){
            // The reply is stored in PageWerkzApp before ReviewFragment.setAdapter() runs; the
            // call is static, so this adapter keeps no fragment reference.
            PageWerkzApp.setAssignmentClose(response);
            ReviewFragment.setAdapter();
        }
        else if(source==CallBackSource.UPLOAD_FEEDBACK){
            // A successful feedback upload is followed by a submission count request, again with
            // this adapter as callback, so its reply comes back through the SUBMIT_COUNT branch
            // below.
            PageWerkzApp.readSubmissionsCount(response,callback);
        }else if(source==CallBackSource.SUBMIT_COUNT) {
            try {
                // response is "serverCount,assignmentKey"
                String data[]=response.split(",");
                // Example: a reply of "5,k" gives a server count of 5; with a local count of 3 for
                // key k the dialog is shown, while a local count of 5 or more shows nothing. A
                // reply without a comma, or with a non-numeric count, throws and is only printed.
                int mServerCount=Integer.parseInt(data[0]);
                int mLocalCount=PageWerkzApp.getSubmissionCount(data[1]);
                if(mServerCount>mLocalCount){
                    ReviewFragment.showDialog(mContext,"You need to do 'Check & download submissions'");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(source==CallBackSource.GET_BOOK_BY_ID){
            // The progress dialog is dismissed before parsing, so it closes even when the reply is
            // not valid JSON.
            PageWerkzApp.progressDialog.dismiss();
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(response);
                Intent myBookDetailIntent = new Intent(mContext, MyDetailActivity.class);
                myBookDetailIntent.putExtra("BOOK JSON OBJECT", jsonObject.toString());
                myBookDetailIntent.putExtra("position", "0");
                myBookDetailIntent.putExtra("reviewDownload", "true");
                myBookDetailIntent.putExtra("bookContents", PageWerkzApp.contentObj.toString());
                // Needed to start an activity from a Context that may not be an Activity.
                myBookDetailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(myBookDetailIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onProgress(long value, long total, String response, CallBackSource source) {

    }

    @Override
    public void onFailure(String response, CallBackSource source) {

    }
}
