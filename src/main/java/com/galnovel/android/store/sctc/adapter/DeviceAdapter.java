/*
 * Lists a user's devices from a JSON array, one row per object. Each row shows an icon chosen from
 * its "os" value, a 1-based serial, its "name" and its reformatted "firstLoginDate". Selection is
 * a plain index: setSelected stores it and rebinds just the old and new rows, and onBindViewHolder
 * draws the row at that index with highlight colours and a checked icon. While isFirstTime is
 * true, every row is drawn unselected in black; after setFirstTime, the selection styling takes
 * over. add and clear change the backing array without notifying, so callers refresh the view
 * themselves.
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
import com.galnovel.library.PageWerkzApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.MyViewHolder> {
    private JSONArray devices;
    private Context context;
    private DeviceAdapter adapter;
    private int selected ;
    /**
     * Reads firstLoginDate as a date-time with no zone; DateFormat.parse(String) only needs the
     * text to start with this pattern, so any trailing characters after the seconds are ignored.
     */
    SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Phone output: day, short month name and two-digit year.
     */
    SimpleDateFormat outFormat = new SimpleDateFormat("dd MMM yy");
    private boolean isFirstTime = true;
    /**
     * Tablet output adds 12-hour time with seconds and an AM/PM marker.
     */
    SimpleDateFormat fullFormat = new SimpleDateFormat("dd MMM yy hh:mm:ss aaa");

    /**
     * Saves the previous index before overwriting it, so both rows rebind: moving from 2 to 5
     * notifies positions 2 and 5, one losing its check mark and one gaining it.
     */
    public void setSelected(int i ){
        int oldSelection = selected;
        this.selected = i;
        notifyItemChanged(oldSelection);
        notifyItemChanged(i);
    }

    public int getSelected(){
       return selected;
    }

    /**
     * Ends first-time styling; every call sets isFirstTime to false, whatever argument is given.
     */
    public void setFirstTime(boolean firstTime){
        this.isFirstTime = false;
    }

    public boolean getFirstTime(){
        return isFirstTime;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView deviceicon;
        TextView txtDeviceName, txtDate, txtSerial;
        ImageView imgChecked;
        public MyViewHolder(View view) {
            super(view);
            deviceicon = (ImageView)view.findViewById(R.id.deviceicon);
            txtDeviceName = (TextView) view.findViewById(R.id.txtDeviceName);
            txtDate = (TextView) view.findViewById(R.id.txtLoginDate);
            imgChecked = (ImageView) view.findViewById(R.id.iv_check_image);
            txtSerial = (TextView) view.findViewById(R.id.txtNumber);
        }
    }


    public DeviceAdapter(Context context, JSONArray devices) {
        this.context = context;
        this.devices = devices;
        adapter = this;
        this.selected = 0;
    }

    @Override
    public int getItemCount() {
        return devices.length();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_device, parent, false);


        return new MyViewHolder(itemView);
    }

    /**
     * Swaps in a new empty array; getItemCount drops to 0 only once the caller notifies the
     * RecyclerView.
     */
    public void clear() {
        devices = null;
        devices = new JSONArray();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {


        try {
            JSONObject obj = (JSONObject) devices.get(position);

            String deviceName = obj.getString("name");
            String date = obj.getString("firstLoginDate");
            String os = obj.getString("os");

            Timber.e("OS Type" + os);

            // Maps the "os" string to an icon, clearing the old background first; "OS X" and
            // "Darwin" share one icon, and "Android", "Chrome App" and any unlisted value get the
            // generic device icon.
            switch (os) {
                case "Android_Phone":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_android_phone);
                    break;
                case "Android_Tablet":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_android_tablet);
                    break;
                case "iPad":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_ipad);
                    break;
                case "iPhone":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_iphone);
                    break;
                case "OS X":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_imac);
                    break;
                case "Windows_NT":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_window);
                    break;
                case "Darwin":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_imac);
                    break;
                case "Android":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_device);
                    break;
                case "Chrome App" :
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_device);
                default :
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_device);
                    break;

            }

            // The serial is 1-based, so position 0 shows "1". Phones use INVISIBLE rather than
            // GONE, so the column still takes its space.
            int serial = (position+1);
            holder.txtSerial.setText(serial+"");

            if (PageWerkzApp.isTablet()){
               holder.txtSerial.setVisibility(View.VISIBLE);
            }else{
                holder.txtSerial.setVisibility(View.INVISIBLE);
            }



            holder.txtDeviceName.setText(deviceName);
            // A date that does not parse only prints the trace, and the recycled holder keeps
            // whatever date text it showed before.
            try {

                Date RTC = inFormat.parse(date);
                if (PageWerkzApp.isTablet()){
                    String mydate = fullFormat.format(RTC);
                    holder.txtDate.setText(mydate);

                }else {
                    String mydate = outFormat.format(RTC);
                    holder.txtDate.setText(mydate);

                }


            }catch (ParseException pe){
                pe.printStackTrace();
            }
            Timber.i("DEVICE BINDED");
        } catch (JSONException e) {
            // A missing key skips the remaining field binding, but the colour styling below still
            // runs because it sits outside this try.
            e.printStackTrace();
        }
        if (isFirstTime){
            holder.txtDeviceName.setTextColor(Color.parseColor("#000000"));
            holder.txtDate.setTextColor(Color.parseColor("#000000"));
            holder.imgChecked.setBackgroundResource(R.drawable.ic_oval);
        }else {
            Timber.e("SELECTED "+ selected , "POSITION"+position);
            // Once first-time mode ends, only the row at selected is highlighted. Every other row
            // reverts to the neutral colour and empty oval, which also resets recycled holders.
            if (selected == position){
                holder.txtDeviceName.setTextColor(Color.parseColor("#3878de"));
                holder.txtDate.setTextColor(Color.parseColor("#3878de"));
                holder.imgChecked.setBackgroundResource(R.drawable.ic_checked);
            }else{
                holder.txtDeviceName.setTextColor(Color.parseColor("#393939"));
                holder.txtDate.setTextColor(Color.parseColor("#393939"));
                holder.imgChecked.setBackgroundResource(R.drawable.ic_oval);
            }
        }



    }

    /**
     * Appends to the backing array without a notify call; the new row appears once the caller
     * notifies or rebinds.
     */
    public void add(JSONObject obj){
        this.devices.put(obj);
    }
}
