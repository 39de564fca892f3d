/*
 * Binds a RecommendFriend to a row showing the name, phone number, a gender icon, a
 * shared-activity sentence, a thumbnail and an add button driven by status. The adapter creates
 * the holder with newInstance and the Fragment that Glide ties image loads to. It calls
 * bindRecommendFriend for each item and sets a listener through setOnAddRecommendFriend. A click
 * passes back the last bound friend, or null if none has been bound.
 */
package calnorex.abeasy.view;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import calnorex.abeasy.R;
import calnorex.abeasy.model.RecommendFriend;
import calnorex.abeasy.network.Host;

/**
 * 推荐好友Cell视图
 */
public class RecyleRecommendItemHolder extends RecyclerView.ViewHolder{
    private TextView text_view_nick_name;       // 昵称
    private TextView text_view_calnorex_tel;      // 手机号
    private TextView text_view_calnorex_active;
    private ImageView text_view_nick_img;       // 性别头像
    private Button button_add_friend;
    private ImageView mUserThumbnailImageView;  // 个人头像
    private RecommendFriend recommendFriend;

    private Fragment mEngagedFragment;

    public RecyleRecommendItemHolder(View cell,Fragment fragment) {
        super(cell);
        text_view_nick_name = (TextView) cell.findViewById(R.id.text_view_nick_name);
        text_view_calnorex_tel = (TextView)cell.findViewById(R.id.text_view_calnorex_tel);
        text_view_calnorex_active = (TextView)cell.findViewById(R.id.text_view_calnorex_active);
        button_add_friend = (Button)cell.findViewById(R.id.button_add_friend);
        text_view_nick_img = (ImageView)cell.findViewById(R.id.text_view_nick_img);
        // Stays hidden until bindRecommendFriend finds gender 0 or 1.
        text_view_nick_img.setVisibility(View.GONE);
        mUserThumbnailImageView = (ImageView) cell.findViewById(R.id.image_view_user_thumbnail);
        mEngagedFragment = fragment;

    }

    public static RecyleRecommendItemHolder newInstance(View parent,Fragment fragment) {
        return new RecyleRecommendItemHolder(parent,fragment);
    }

    public void bindRecommendFriend(RecommendFriend recommendFriend){
        this.recommendFriend = recommendFriend;
        // Pronoun inserted into the shared-activity sentence; it stays empty for any gender other
        // than 0 and 1.
        String sex= "";
        if(recommendFriend.getGender() == 0){   // 女
            text_view_nick_img.setImageResource(R.mipmap.profile_sex_girl);
            text_view_nick_img.setVisibility(View.VISIBLE);
            sex = "她";
        }else if(recommendFriend.getGender() == 1){ // 男
            text_view_nick_img.setImageResource(R.mipmap.profile_sex_boy);
            text_view_nick_img.setVisibility(View.VISIBLE);
            sex = "他";
        }else{
            text_view_nick_img.setVisibility(View.GONE);
        }
        text_view_nick_name.setText(recommendFriend.getSystem_name());
        text_view_calnorex_tel.setText(recommendFriend.getMobile());
        // For gender 1 and 3 shared activities this reads "你与他有3个活动共同参与过"; for any other gender
        // the pronoun is left out.
        text_view_calnorex_active.setText("你与"+sex+"有"+recommendFriend.getTimes()+"个活动共同参与过");
        // 头像
        Glide.with(mEngagedFragment)
                .load(Host.RetrieveFile+"/"+recommendFriend.getThumbnail())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .crossFade()
                .override(50,50)
                .placeholder(R.mipmap.woniu)
                .into(mUserThumbnailImageView);
        // 状态 "0" 表示申请中
        if(TextUtils.isEmpty(recommendFriend.getStatus())){
            button_add_friend.setText("添加");
            button_add_friend.setClickable(true);
            button_add_friend.setTextColor(0xff4da5fe);
        }else if(TextUtils.equals(recommendFriend.getStatus(),"0")){
            button_add_friend.setText("申请中");
            button_add_friend.setClickable(false);
            button_add_friend.setTextColor(0xff656474);
        }else{
            button_add_friend.setText("添加");
            button_add_friend.setClickable(true);
            button_add_friend.setTextColor(0xff4da5fe);
        }
    }
    /**
     * 添加推荐好友
     *
     * @param onAddRecommendFriendListener 回调接口
     */
    public void setOnAddRecommendFriend(final onToAddRecommendFriend onAddRecommendFriendListener) {
        // View.setOnClickListener also marks the button clickable, so the unclickable "0" state
        // holds only if binding happens after this call.
        button_add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddRecommendFriendListener.onToAddRecommendFriend(recommendFriend);
            }
        });
    }
    //-----------------Interface--------------------------
    public interface onToAddRecommendFriend {
        void onToAddRecommendFriend(RecommendFriend recommendFriend);
    }
}
