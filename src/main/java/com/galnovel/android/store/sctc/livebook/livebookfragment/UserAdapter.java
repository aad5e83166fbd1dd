/*
 * Binds a JSONArray of users to rows that show each user's display name and an avatar loaded with
 * Glide. Each row opens BookActivity for the single book given to the constructor as a JSON
 * string. It adds the whole user list, the tapped user's position, id and username, and the class
 * id set through setClassID. The activity is started only when the book's content folder exists on
 * disk and the book is in the local database.
 */
package com.galnovel.android.store.sctc.livebook.livebookfragment;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.activity.BookActivity;
import com.galnovel.library.PageWerkzApp;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {

    private JSONArray mUserList;
    private Context mContext;
    /**
     * The book as a JSON string; it is parsed anew on every tap.
     */
    String bookObj ="";
    /**
     * Sent as LiveBookClassID; it keeps its initial value unless setClassID is called.
     */
    String classID ="";



    public static class ViewHolder extends RecyclerView.ViewHolder{

        ImageView userImg;
        TextView txtAvatarName;

        public ViewHolder(View itemView) {
            super(itemView);

            userImg= (ImageView)itemView.findViewById(R.id.list_avatar);
            txtAvatarName= (TextView)itemView.findViewById(R.id.txtAvatarName);

        }
    }



    /**
     * Rejects a null context or list up front; book is not checked here, and a null or malformed
     * value only makes taps start nothing.
     */
    public UserAdapter(Context mContext, JSONArray userList, String book) {

        if (mContext == null) {
            throw new NullPointerException("context can not be NULL");
        }

        if (userList == null) {
            throw new NullPointerException("data list can not be NULL");
        }

        this.mContext = mContext;
        this.mUserList = userList;
        this.bookObj = book;



    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated against the parent but not attached, as RecyclerView requires.
        View vItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.user_item, viewGroup, false);

        ViewHolder vHolder = new ViewHolder(vItem);
        return vHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder vHolder, final int i) {

        try {
            JSONObject object = mUserList.getJSONObject(i);
            // optString does not throw on a missing key, so a user without displayname or avatar
            // still binds.
            String username= object.optString("displayname");
            vHolder.txtAvatarName.setText(username);

            Glide.with(mContext)
                    .load(object.optString("avatar"))
                    .into(vHolder.userImg);

        }catch(JSONException e){
            e.printStackTrace();
        }

        // The click handler reads getAdapterPosition rather than i, so it uses the row's position
        // at tap time even after the list shifts.
        vHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Timber.d("BOOK " +bookObj);
                Intent intent = new Intent(mContext, BookActivity.class);

                try{

                    JSONObject book = new JSONObject(bookObj);
                    Timber.d("BOOK " +book.toString());
                    String contentDir = PageWerkzApp.getContentsDir();
                    // The book's folder is the contents directory plus the Url's file name without
                    // its extension.
                    String bookDir = contentDir + PageWerkzApp.getFileNameWithoutExt(book.getString("Url"));
                    File f = new File(bookDir);
                    Timber.d("BOOK EXIST " +f.exists());
                    if(f.exists()){
                        if (PageWerkzApp.isBookinDB(book.getString("idBook"))) {
                            intent.putExtra("book", book.toString());
                            intent.putExtra("isLiveBook", "true");
                            intent.putExtra("userPosition", vHolder.getAdapterPosition());
                            intent.putExtra("userArray", mUserList.toString());
                            // id and username must be present on the tapped user; a missing key
                            // throws, and the activity is not started.
                            intent.putExtra("idUser",mUserList.getJSONObject(vHolder.getAdapterPosition()).getString("id"));
                            intent.putExtra("LVUserName",mUserList.getJSONObject(vHolder.getAdapterPosition()).getString("username"));
                            intent.putExtra("LiveBookClassID", getClassID());
                            Timber.e("CHECK BOOK OBJ"+book.toString());
                            // Required because mContext may not be an Activity, and starting an
                            // activity from such a context needs a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                    }

                }catch(Exception e){

                    // Any parsing, lookup or database-check failure lands here, and the intent is
                    // never started.
                    intent.putExtra("book", "");
                }

            }

        });

    }

    @Override
    public int getItemCount() {
        return mUserList.length();
    }


    public void setClassID(String id){

        this.classID=id;
    }

    public String getClassID(){

        return classID;
    }
}
