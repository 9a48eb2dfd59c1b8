/*
 * Adapter for a horizontal strip of vehicle rows where three rows fill the screen width.
 * calcVariables sets screen_width to the display width minus 32 px and view_width to a third of
 * that. getView inflates or recycles a row and pads the first row when there are fewer than three
 * vehicles. It then sets the width, text and image, and dims every row except the activity's
 * selected item. updateAdapterList swaps in a new list, recomputes the widths and refreshes the
 * view.
 */
package com.ixdatia.horizontallistview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdatia.customer.CustomerMainActivity;
import com.ixdatia.customer.R;
import com.ixdatia.imgloader.ImageLoader;
import com.ixdatia.model.Vehicle;
import com.ixdatia.utility.CommonUtility;

import java.util.List;

public class VehicleAdapter extends BaseAdapter {
	private List<Vehicle> vehiclesList;
	private ImageLoader imgLoader;
	private Activity context;
	/**
	 * Static, so it holds the holder of whichever row was bound last, across all adapter
	 * instances.
	 */
	private static ViewHolder viewHolder;
	public static Boolean isEnabled = true;
	private float screen_width,view_width;
	
	public VehicleAdapter(Activity context, List<Vehicle> vehiclesList){
		this.context = context;
		this.vehiclesList = vehiclesList;
		imgLoader = new ImageLoader(context);
		calcVariables();
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return vehiclesList == null ? 0 : vehiclesList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		
		if (convertView == null) 
		{
			convertView = context.getLayoutInflater().inflate(R.layout.vehicle_row_item, parent, false);
			// Each inflated row gets its own holder, stored as its tag so recycled rows skip the
			// view lookups.
			viewHolder = new ViewHolder();
			viewHolder.vehicleType = (TextView) convertView.findViewById(R.id.txt_vehicle_type);
			CommonUtility.setFont(viewHolder.vehicleType, context, "MyriadPro-Regular.otf");
			viewHolder.vehicleCount = (TextView) convertView.findViewById(R.id.txt_vehicle_count);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.vehicleImage);
			viewHolder.ll = (RelativeLayout)convertView.findViewById(R.id.rowid);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// With one or two vehicles, only the first row is padded so the group sits centered
		// instead of left-aligned. Any other row, a reused one too, has no padding.
		if(vehiclesList.size() < 3 && position == 0)
		{
			Log.e("Position","Margin Set COndition matched");
			setListGravityAsHorizontal(viewHolder.ll,vehiclesList.size(),position);
			
		}
		else
		{
			viewHolder.ll.setPadding(0, 0, 0, 0);
		}
		Vehicle vehicle = vehiclesList.get(position);
		// Every row gets the same width, widened by its left padding so that padding leaves the
		// content its room. Three rows fill screen_width.
		viewHolder.ll.getLayoutParams().width = (int)(view_width) + viewHolder.ll.getPaddingLeft();
		viewHolder.vehicleType.setText(vehicle.getVehicleType());
		viewHolder.vehicleCount.setText(vehicle.getCount());
		imgLoader.DisplayImage(vehicle.getVehicle_btn_icon_url(), position, viewHolder.imageView);
		viewHolder.position = position;
		// The context must be a CustomerMainActivity, otherwise this cast throws
		// ClassCastException, and only its mSelectedItem row is drawn at full opacity.
		if(position == ((CustomerMainActivity)context).mSelectedItem)
		{
			viewHolder.imageView.setAlpha(1f);
			Log.d("VehicleAdapter", ""+position+"sele"+((CustomerMainActivity)context).mSelectedItem);
		}
		else
		{
			viewHolder.imageView.setAlpha(0.4f);
		}
		return convertView;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void calcVariables()
	{
		// With a null list both widths stay 0.
		if(vehiclesList!=null)
		{
			Display display = context.getWindowManager().getDefaultDisplay();
	           Point size = new Point();
	           display.getSize(size);
	           // For example, a 1080 px display gives screen_width 1048 and view_width of about
	           // 349.3.
	           screen_width = size.x - 32;
	           view_width = screen_width/3;
	           Log.e("calc",""+screen_width);
	           Log.e("calc",""+view_width);
		}
	}
	
	public void setListGravityAsHorizontal(RelativeLayout view, int size,int position)
	{
		if(size == 1 )
		{
			// With the 1048 example, the left padding is 524 - 174.7 = 349.3, so the row grows to
			// about 698 and its content starts a third of the way across.
			float marginSize = screen_width*1/2 - view_width*1/2;
			view.setPadding((int)(marginSize), 0,0, 0);
			Log.e("Position","if Margin Set = " + marginSize);
		}
		else if(size == 2)
		{
			// With the 1048 example, the right padding is (1048 - 698.7) / 2, about 174.7.
			float marginSize = (screen_width - vehiclesList.size()*view_width)*1/2 ;
			view.setPadding(0, 0, (int)marginSize, 0);
		}
		
	}
	public void updateAdapterList(List<Vehicle> vehicleslist)
	{
		// The old list object is emptied before the reference is replaced, so the caller's
		// previous list is cleared too.
		vehiclesList.clear();
		vehiclesList = vehicleslist;
		calcVariables();
		// Makes the list rebind every visible row with the new widths and data.
		notifyDataSetChanged();
	}
	
	public static class ViewHolder
	{
		TextView vehicleType,vehicleCount;
		ImageView imageView;
		RelativeLayout ll;
		/**
		 * Records the position the row was last bound to.
		 */
		int position = 0;
	}

}
