/*
 * Robolectric tests of two list cells: the contact friend cell and the recommended friend cell.
 * Each holder is bound from JSON parsed with Gson. The tests check the texts, the add button's
 * label and clickability, and that tapping add passes the very object that was bound to the
 * callback. The cells are inflated on a plain FragmentActivity; the recommend holder also needs a
 * fragment attached to it.
 */
package calnorex.abeasy.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import calnorex.abeasy.R;
import calnorex.abeasy.model.RecommendFriend;
import calnorex.abeasy.network.response.ContactPhone;
import calnorex.abeasy.view.RecycleContactFriendViewHolder;
import calnorex.abeasy.view.RecyleRecommendItemHolder;

/** The contact friend cell and the recommended friend cell. */
@RunWith(RobolectricTestRunner.class)
public class FriendCellsTest {
    /**
     * Gson's fromJson on a string parses leniently, which accepts the single quotes and unquoted
     * names in the JSON below.
     */
    private static final Gson GSON = new Gson();
    private final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    /**
     * Inflated with no parent; that is enough to find and read the views.
     */
    private View cell(int layout) {
        return LayoutInflater.from(host).inflate(layout, null);
    }

    @Test
    public void contactCellBindsAndCallsBackOnAdd() {
        View view = cell(R.layout.recycler_contact_friend_item);
        RecycleContactFriendViewHolder holder = RecycleContactFriendViewHolder.newInstance(view);
        final List<ContactPhone> added = new ArrayList<>();
        // Each contact the holder passes back is recorded here.
        holder.setOnAddContactFriend(added::add);
        Button add = view.findViewById(R.id.button_add_friend);

        // Status '0' gives the label "已申请" and an unclickable button; the mobile is shown in the
        // account field.
        ContactPhone asked = GSON.fromJson("{system_name:'小红',mobile:'13800000002',status:'0'}", ContactPhone.class);
        holder.BindContactFriend(asked);
        assertEquals("小红", ((TextView) view.findViewById(R.id.text_view_nick_name)).getText().toString());
        assertEquals("13800000002", ((TextView) view.findViewById(R.id.text_view_calnorex_account)).getText().toString());
        assertEquals("已申请", add.getText().toString());
        assertFalse(add.isClickable());

        ContactPhone other = GSON.fromJson("{system_name:'小刚',mobile:'13800000003'}", ContactPhone.class);
        // Rebinding the same holder to a contact without status must reset the button to "添加" and
        // make it clickable.
        holder.BindContactFriend(other);
        assertEquals("添加", add.getText().toString());
        assertTrue(add.isClickable());
        add.performClick();
        assertEquals(1, added.size());
        // assertSame: the callback gets the bound object itself, not a copy.
        assertSame(other, added.get(0));
    }

    @Test
    public void recommendCellBindsAndCallsBackOnAdd() {
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, before the holder is given it.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "cells").commitNow();
        View view = cell(R.layout.recycler_recommend_friend_item);
        RecyleRecommendItemHolder holder = RecyleRecommendItemHolder.newInstance(view, fragment);
        final List<RecommendFriend> added = new ArrayList<>();
        holder.setOnAddRecommendFriend(added::add);
        Button add = view.findViewById(R.id.button_add_friend);
        ImageView gender = view.findViewById(R.id.text_view_nick_img);
        TextView active = view.findViewById(R.id.text_view_calnorex_active);

        // Gender 0 gives the girl icon and "她" in the text, times 3 gives "3个活动", and status '0'
        // gives "申请中" with the button unclickable.
        holder.bindRecommendFriend(GSON.fromJson(
                "{system_name:'小红',mobile:'13800000002',gender:0,times:3,status:'0'}", RecommendFriend.class));
        assertEquals(R.mipmap.profile_sex_girl, shadowOf(gender.getDrawable()).getCreatedFromResId());
        assertEquals("你与她有3个活动共同参与过", active.getText().toString());
        assertEquals("申请中", add.getText().toString());
        assertFalse(add.isClickable());

        // Gender -1 hides the icon and leaves the pronoun out: "你与有1个活动共同参与过".
        RecommendFriend unknown = GSON.fromJson(
                "{system_name:'小刚',mobile:'13800000003',gender:-1,times:1}", RecommendFriend.class);
        holder.bindRecommendFriend(unknown);
        assertEquals(View.GONE, gender.getVisibility());
        assertEquals("你与有1个活动共同参与过", active.getText().toString());
        assertTrue(add.isClickable());
        add.performClick();
        assertSame(unknown, added.get(0));
    }
}
