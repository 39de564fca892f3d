/*
 * Binds an Event to an event card showing a background image, the name, a lock icon, the online
 * count, the distance and an indicator for device type 3. The adapter builds the holder with
 * newInstance and passes the Fragment that Glide uses, so image loads follow that fragment's
 * lifecycle. It then calls setBindEvent for each item. setOnEventClickListener makes taps on the
 * background image report the bound event.
 */
package calnorex.abeasy.view;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import calnorex.abeasy.R;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.network.Host;

/**
 * 活动元素
 */
public class RecyclerEventItemViewHolder extends RecyclerView.ViewHolder {
    private ImageView mEventBgImageView;        // 活动背景
    private TextView mEventNameTextView;        // 活动名称
    private ImageView mEncryptedEventImageView; // 加密图标
    private TextView mTotalAttendeeTextView;    // 参与人数
    private ImageView mEventConnectionTypeImageView; // 活动连接类型

    private TextView mEventDistanceTextView;        // 活动附近距离
    /**
     * The click listener reads this when the tap happens, so setBindEvent must set it first. A tap
     * before that passes null.
     */
    private Event mBindEvent;                       // 绑定活动模型
    private TextView mWfdIndicatorTextView;         // wfd
    private Fragment mEngagedFragment;

    public RecyclerEventItemViewHolder(View cell,Fragment fragment) {
        super(cell);
        mEventBgImageView = (ImageView) cell.findViewById(R.id.image_view_event_bg);
        mEventNameTextView = (TextView) cell.findViewById(R.id.text_view_event_name);
        mTotalAttendeeTextView = (TextView) cell.findViewById(R.id.text_view_total_attendee);
        mEncryptedEventImageView = (ImageView) cell.findViewById(R.id.image_encrypted_event);
        mEventConnectionTypeImageView = (ImageView)cell.findViewById(R.id.image_event_connection_type);//活动连接类型
        // Starts hidden; setBindEvent shows it only for events that have a password.
        mEncryptedEventImageView.setVisibility(View.GONE);
        mEventDistanceTextView = (TextView) cell.findViewById(R.id.text_view_distance);     // 距离
        mWfdIndicatorTextView = (TextView)cell.findViewById(R.id.text_view_wfd_indicator);  // wfd标示
        mEngagedFragment = fragment;
    }

    public static RecyclerEventItemViewHolder newInstance(View parent,Fragment fragment) {
        return new RecyclerEventItemViewHolder(parent,fragment);
    }

    /**
     * 设置模型
     * @param event
     */
    public void setBindEvent(Event event){
        mBindEvent = event;
        //加载图片
        Glide.with(mEngagedFragment)
                .load(Host.RetrieveFile+"/"+event.getBackgroundUrl())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .crossFade()
                .into(mEventBgImageView);
        // 设备类型 3 为 go
        if(!TextUtils.isEmpty(mBindEvent.getBackgroundUrl())){  // 有背景
            if(mBindEvent.getDevice_type()!= 3){
                mWfdIndicatorTextView.setVisibility(View.GONE);
            }else{
                mWfdIndicatorTextView.setVisibility(View.VISIBLE);
            }
        }else {  // 无背景
            if(mBindEvent.getDevice_type()!= 3){  // 非go
                mWfdIndicatorTextView.setVisibility(View.GONE);
                mEventBgImageView.setBackgroundResource(R.drawable.bg_blue_event);

            }else{
                mWfdIndicatorTextView.setVisibility(View.VISIBLE);
                mEventBgImageView.setBackgroundResource(R.drawable.bg_gray_event);
            }
        }
        // 其它数据
        mEventNameTextView.setText(event.getmEventName());
        // A null or empty password hides the lock icon; any other value shows it.
        if((event.getPassword() != null) && event.getPassword().length() > 0){
            mEncryptedEventImageView.setVisibility(View.VISIBLE);
        }else{
            mEncryptedEventImageView.setVisibility(View.GONE);
        }
        // For example, 12 online gives "12人", and a distance whose string form is 350 gives "350m"
        // through the %s format.
        mTotalAttendeeTextView.setText(String.valueOf(event.getmOnLineCounts())+ "人");
        mEventDistanceTextView.setText(String.format("%sm", String.valueOf(event.getDistance())));
    }

    /**
     * 响应活动点击
     *
     * @param onEventClickListener 回调接口
     */
    public void setOnEventClickListener(final OnEventClickListener onEventClickListener) {
        mEventBgImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEventClickListener.onEventClick(mBindEvent);
            }
        });
    }

    //-----------------Interface--------------------------
    public interface OnEventClickListener {
        void onEventClick(Event event);
    }
}
