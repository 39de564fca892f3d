/*
 * Fills one contact row with a phone contact's name and number, plus an add button whose label,
 * clickability and text color follow the contact's status. The adapter creates the holder through
 * newInstance, calls BindContactFriend for each item and registers a listener with
 * setOnAddContactFriend. A click hands back the ContactPhone that was last bound.
 */
package calnorex.abeasy.view;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import calnorex.abeasy.R;
import calnorex.abeasy.network.response.ContactPhone;

/**
 * 通讯录好友Cell视图
 */
public class RecycleContactFriendViewHolder extends RecyclerView.ViewHolder{
    private TextView text_view_nick_name;       // 昵称
    private TextView text_view_calnorex_account;  // 手机号
    private Button button_add_friend;
    /**
     * Holds the most recently bound item, so the click listener reports the row as it is when the
     * tap happens, not when the listener was attached. It stays null until BindContactFriend runs.
     */
    private ContactPhone contactPhone;

    public RecycleContactFriendViewHolder(View cell) {
        super(cell);
        text_view_nick_name = (TextView) cell.findViewById(R.id.text_view_nick_name);
        text_view_calnorex_account = (TextView)cell.findViewById(R.id.text_view_calnorex_account);
        button_add_friend = (Button)cell.findViewById(R.id.button_add_friend);
    }

    public static RecycleContactFriendViewHolder newInstance(View parent) {
        return new RecycleContactFriendViewHolder(parent);
    }

    public void BindContactFriend(ContactPhone contactPhone){
        this.contactPhone = contactPhone;
        text_view_nick_name.setText(contactPhone.getSystem_name());
        text_view_calnorex_account.setText(contactPhone.getMobile());
        // 状态 "0" 表示已申请
        if(TextUtils.isEmpty(contactPhone.getStatus())){
            button_add_friend.setText("添加");
            button_add_friend.setClickable(true);
            button_add_friend.setTextColor(0xff4da5fe);
        }else if(TextUtils.equals(contactPhone.getStatus(),"0")){
            button_add_friend.setText("已申请");
            button_add_friend.setClickable(false);
            button_add_friend.setTextColor(0xff656474);
        }else{
            button_add_friend.setText("添加");
            button_add_friend.setClickable(true);
            button_add_friend.setTextColor(0xff4da5fe);
        }
    }
    /**
     * 添加注册好友
     *
     * @param onAddContactFriendListener 回调接口
     */
    public void setOnAddContactFriend(final onToAddContactFriend onAddContactFriendListener) {
        button_add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddContactFriendListener.onToAddfriend(contactPhone);
            }
        });
    }
    //-----------------Interface--------------------------
    public interface onToAddContactFriend {
        void onToAddfriend(ContactPhone contactPhone);
    }
}
