/*
 * Fills the rows of a list from a list of maps, one map per call record, using the
 * item_quick_record_list layout. Each new row view gets a ListItemView holder, stored as the
 * view's tag, that caches its child views. Recycled rows reuse that holder instead of looking the
 * views up again. getView reads fixed keys from the map at the row's position and casts them
 * directly, so every map must carry those keys with matching types. Only dialSequence may be
 * missing or of another type. Batch-delete mode and the list of checked phoneId values are set
 * from outside the adapter. The adapter never redraws itself, so rows show a change only when the
 * list draws them again.
 */
package com.jalnevio.mvc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.widget.LabelsView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuickRecordListViewAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private List<Map<String, Object>> listItems;
	/**
	 * Holds the phoneId values of checked rows. setDeleteList stores the caller's list itself, so
	 * later changes the caller makes to it show up on the next draw.
	 */
	private List<Integer> deleteList = new ArrayList<>();
	private Context context;

	/**
	 * False by default, so the row check icons stay hidden until setBatchDelete(true).
	 */
	private boolean isBatchDelete;

	public QuickRecordListViewAdapter(Context context, List<Map<String, Object>> listItems) {
		listContainer = LayoutInflater.from(context);
		this.listItems = listItems;
		this.context = context;
	}

	public boolean getBatchDelete() {
		return isBatchDelete;
	}

	public void setBatchDelete(boolean isBatchDelete) {
		this.isBatchDelete = isBatchDelete;
	}

	public void setDeleteList(List<Integer> deleteList){
		this.deleteList = deleteList;
	}

	/**
	 * Caches one row's child views so that getView looks them up only once per inflated row.
	 */
	public final class ListItemView {
		public TextView tvPhone;
		public TextView tvName;
		public TextView tvDate;
		public TextView tvRecordLength;
		public TextView tvRecordFlag;
		public TextView tvCallStatus;
		public TextView tvCallTimes;
		public TextView tvLastFollowUp;
		private View ivCustomerFlag;
		private ImageView ivItemCheck;
		private LabelsView labelsOther;
		private View ivCallIn;
		private View ivAudioFlag;
		public TextView tvIndex;
		/**
		 * The tag view's background from the layout, kept so a row can go back to it after a
		 * recycled row was given a custom color.
		 */
		private Drawable recordFlagBackground;
	}
	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView holder;
		if (convertView == null) {
			holder = new ListItemView();
			convertView = listContainer.inflate(R.layout.item_quick_record_list, null);

			holder.tvPhone = (TextView) convertView.findViewById(R.id.tvPhone);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
			holder.tvRecordLength = (TextView) convertView.findViewById(R.id.tvRecordLength);
			holder.tvRecordFlag = (TextView) convertView.findViewById(R.id.tvRecordFlag);
			holder.tvCallStatus = (TextView) convertView.findViewById(R.id.tvCallStatus);
			holder.tvCallTimes = (TextView) convertView.findViewById(R.id.tvCallTimes);
			holder.tvLastFollowUp = (TextView) convertView.findViewById(R.id.tvLastFollowUp);
			holder.ivCustomerFlag = convertView.findViewById(R.id.ivCustomerFlag);
			holder.ivItemCheck = (ImageView) convertView.findViewById(R.id.ivItemCheck);
			holder.ivAudioFlag = convertView.findViewById(R.id.ivAudioFlag);
			holder.labelsOther = (LabelsView) convertView.findViewById(R.id.labelsOther);
			holder.ivCallIn = convertView.findViewById(R.id.ivCallIn);
			holder.tvIndex = (TextView) convertView.findViewById(R.id.tvIndex);
			// Captured only at inflate time, before any custom background is set, so it is always
			// the layout's original drawable.
			holder.recordFlagBackground = holder.tvRecordFlag.getBackground();


			convertView.setTag(holder);
		}else {
			holder = (ListItemView) convertView.getTag();
		}

		// Rows are recycled, so each branch here and below sets visibility both ways; otherwise a
		// state left over from another row would show.
		if(isBatchDelete){
			holder.ivItemCheck.setVisibility(View.VISIBLE);
			// phoneId must be an Integer; its boxed value is compared with the Integer values in
			// deleteList.
			int phoneId = (int)listItems.get(position).get("phoneId");
			if(deleteList.contains(phoneId)){
				holder.ivItemCheck.setImageResource(R.mipmap.radio_normal_press);
			}else{
				holder.ivItemCheck.setImageResource(R.mipmap.radio_normal);
			}
		}else{
			holder.ivItemCheck.setVisibility(View.GONE);
		}

		// Numbers rows from 1, so position 0 shows "[ 1 ]".
		holder.tvIndex.setText("[ " + (position + 1) + " ]");
		String cname = (String) listItems.get(position).get("cname");
		// An empty name shows nothing; otherwise it is wrapped in full-width parentheses, so "Ann"
		// becomes "（Ann）".
		if(cname.isEmpty()){
			cname = "";
		}else{
			cname = "（" + cname + "）";
		}
		holder.tvName.setText(cname);
		String tagName = (String)listItems.get(position).get("tagName");//标记名
		holder.tvPhone.setText(listItems.get(position).get("phoneNumber").toString());//电话号码

		holder.tvRecordLength.setText("通话 " + listItems.get(position).get("callLen") + " 秒");
		if ((boolean)listItems.get(position).get("isCustomer")){
			holder.ivCustomerFlag.setVisibility(View.VISIBLE);
		}else {
			holder.ivCustomerFlag.setVisibility(View.GONE);
		}
		if(((boolean)listItems.get(position).get("isExistAudio"))){
			holder.ivAudioFlag.setVisibility(View.VISIBLE);
		}else{
			holder.ivAudioFlag.setVisibility(View.GONE);
		}

		// Stays 0 when the key is missing or is not an Integer, because the catch swallows the
		// failed cast.
		int dialSequence = 0;
		try{
			dialSequence = (int)listItems.get(position).get("dialSequence");
		}catch (Exception e){
		}
		// Counts of 0 or 1 hide the label but keep its space (INVISIBLE); a count of 3 shows it
		// with 3.
		if(dialSequence <=1){
			holder.tvCallTimes.setVisibility(View.INVISIBLE);
		}else{
			holder.tvCallTimes.setVisibility(View.VISIBLE);
			holder.tvCallTimes.setText("已拨 " + dialSequence + " 次");
		}

		// An empty follow-up text removes the line from the layout (GONE).
		String followUpContent = listItems.get(position).get("followupContent").toString();
		if(followUpContent.isEmpty()){
			holder.tvLastFollowUp.setVisibility(View.GONE);
		}else{
			holder.tvLastFollowUp.setText("电话小结：" + followUpContent);
			holder.tvLastFollowUp.setVisibility(View.VISIBLE);
		}

		if(tagName.isEmpty()){
			holder.tvRecordFlag.setVisibility(View.GONE);
		}else{
			String tagColor = (String) listItems.get(position).get("tagColor");
			// Color.parseColor throws IllegalArgumentException for strings it can't read. An empty
			// color falls back to the layout background saved in the holder.
			if(!tagColor.isEmpty()){
				GradientDrawable myGrad = new GradientDrawable();
				myGrad.setColor(Color.parseColor(tagColor));
				// The radius is in pixels, so the rounding looks smaller on denser screens.
				myGrad.setCornerRadius(20);

				holder.tvRecordFlag.setBackground(myGrad);
			}else{
				holder.tvRecordFlag.setBackground(holder.recordFlagBackground);
			}
			holder.tvRecordFlag.setText(tagName);
			holder.tvRecordFlag.setVisibility(View.VISIBLE);
		}

		// callType is only passed on for the connected and unconnected statuses below.
		int callType = Common.getCallTypeByMode((int)listItems.get(position).get("callMode"));
		int cardSequence = (int)listItems.get(position).get("cardSequence");
		// A cardSequence of -1 marks an incoming call: it shows the call-in icon and the
		// incoming-time prefix. Any other value gets the outgoing-time prefix.
		if(cardSequence==-1){
			holder.ivCallIn.setVisibility(View.VISIBLE);
			holder.tvDate.setText("来电时间 " + listItems.get(position).get("callTime"));
		}else{
			holder.ivCallIn.setVisibility(View.GONE);
			holder.tvDate.setText("外呼时间 " + listItems.get(position).get("callTime"));
		}
		// Each status lets Common style tvCallStatus, and only status 2 shows the call length.
		// Other values leave both views as the recycled row had them.
		switch ((int)listItems.get(position).get("callStatus")){
			case 1:
				Common.setStatusNew(context,holder.tvCallStatus);
				holder.tvRecordLength.setVisibility(View.GONE);
				break;
			case 2:
				Common.setStatusConnected(context,holder.tvCallStatus,callType,cardSequence);
				holder.tvRecordLength.setVisibility(View.VISIBLE);
				break;
			case 3:
				Common.setStatusUnConnected(context,holder.tvCallStatus,callType,cardSequence);
				holder.tvRecordLength.setVisibility(View.GONE);
				break;
			case 4:
				Common.setStatusFail(context,holder.tvCallStatus);
				holder.tvRecordLength.setVisibility(View.GONE);
				break;
			case 5:
				Common.setStatusRisk(context,holder.tvCallStatus);
				holder.tvRecordLength.setVisibility(View.GONE);
				break;
			case 6:
				Common.setStatusBlack(context,holder.tvCallStatus);
				holder.tvRecordLength.setVisibility(View.GONE);
				break;
			case 7:
				Common.setStatusNone(context,holder.tvCallStatus);
				holder.tvRecordLength.setVisibility(View.GONE);
				break;
			case 8:
				Common.setStatusSkip(context,holder.tvCallStatus);
				holder.tvRecordLength.setVisibility(View.GONE);
				break;
			default:
				break;
		}


		// Must be a fastjson JSONArray; each element is shown through toString. An empty array
		// clears labelsOther, so a recycled row loses its old labels.
		JSONArray businessTagNameArray = (JSONArray)listItems.get(position).get("businessTagNameArray");
		if(businessTagNameArray.size()>0) {
			ArrayList<String> otherLabels = new ArrayList<>();
			for(int i =0 ; i < businessTagNameArray.size(); i++ ){
				otherLabels.add(businessTagNameArray.get(i).toString());
			}
			holder.labelsOther.setLabels(otherLabels);
		}else{
			holder.labelsOther.removeAllViews();
		}
		return convertView;
	}
}
