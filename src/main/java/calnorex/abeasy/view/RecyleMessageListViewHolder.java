/*
 * Row of the conversation list. The views are looked up once in the constructor.
 * setBindConversation fills them from a Conversation: name, last message, time, unread badge and
 * avatar. It also keeps the conversation, so the tap and long-press listeners set on the whole row
 * pass the caller the conversation the row shows when it is pressed.
 */
package calnorex.abeasy.view;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hyphenate.easeui.model.Conversation;

import calnorex.abeasy.R;

/**
 * 会话列表Cell视图
 */
public class RecyleMessageListViewHolder extends RecyclerView.ViewHolder {
    private ImageView image_view_user_thumbnail;  // 头像
    private TextView text_view_nick_name;         // 昵称
    private TextView text_view_content;           // 最后一条消息
    private TextView text_view_time;              // 时间
    private TextView text_view_unread_count;      // 未读数
    /**
     * Null until the first bind; replaced on every rebind as the RecyclerView reuses the row, and
     * read by the listeners only when they fire.
     */
    private Conversation conversation;
    /**
     * Glide is tied to this activity, so its loads stop with the activity's lifecycle.
     */
    private Activity mActivity;

    public RecyleMessageListViewHolder(View cell, Activity activity) {
        super(cell);
        // The lookups run once per holder, so binding while scrolling does not search the view
        // tree.
        image_view_user_thumbnail = (ImageView) cell.findViewById(R.id.image_view_user_thumbnail);
        text_view_nick_name = (TextView) cell.findViewById(R.id.text_view_nick_name);
        text_view_content = (TextView) cell.findViewById(R.id.text_view_content);
        text_view_time = (TextView) cell.findViewById(R.id.text_view_time);
        text_view_unread_count = (TextView) cell.findViewById(R.id.text_view_unread_count);
        mActivity = activity;
    }

    /**
     * parent is the row's own view and becomes itemView; the name notwithstanding, it is not the
     * RecyclerView.
     */
    public static RecyleMessageListViewHolder newInstance(View parent, Activity activity) {
        return new RecyleMessageListViewHolder(parent, activity);
    }

    /**
     * The nickname when there is one, else the user name; the unread count shows only above 0.
     */
    public void setBindConversation(Conversation conversation) {
        this.conversation = conversation;
        // An empty or null nickname falls back to the user name: nickname "" with user name "u1"
        // shows "u1".
        text_view_nick_name.setText(TextUtils.isEmpty(conversation.getUserNickName())
                ? conversation.getUserName() : conversation.getUserNickName());
        text_view_content.setText(conversation.getContent());
        text_view_time.setText(conversation.getChatTime());
        // Rows are reused, so a count of 0 or less must hide the badge explicitly; otherwise a
        // badge from an earlier conversation would stay visible.
        if (conversation.getUnReadCount() > 0) {
            text_view_unread_count.setText(String.valueOf(conversation.getUnReadCount()));
            text_view_unread_count.setVisibility(View.VISIBLE);
        } else {
            text_view_unread_count.setVisibility(View.GONE);
        }
        // 头像
        Glide.with(mActivity)
                .load(conversation.getThumbnailUrl())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.woniu)
                .into(image_view_user_thumbnail);
    }

    /**
     * 点击进入聊天
     */
    public void setToChatListener(final OnTochatListener onTochatListener) {
        // The listener reads the field at click time rather than capturing a value, so a rebind
        // changes what the next tap reports; calling this again replaces the earlier listener.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTochatListener.OnTochat(conversation);
            }
        });
    }

    /**
     * 长按删除
     */
    public void setOnLongClick(final OnLongClick onLongClick) {
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClick.onLongClick(v, conversation);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    //-----------------Interface--------------------------
    public interface OnTochatListener {
        /**
         * Receives the row's current conversation, which is null if the row was never bound.
         */
        void OnTochat(Conversation conversation);
    }

    public interface OnLongClick {
        void onLongClick(View v, Conversation conversation);
    }
}
