/*
 * Shows the current user's friends in a RecyclerView and opens FriendUserInfoActivity when one is
 * tapped. Every time the view is created, loadFriends asks the server for the list using the
 * user's token. On success it replaces the contents of mFriends, the list the adapter reads, and
 * refreshes the adapter. Holders bind each friend's nickname and account, load the thumbnail
 * asynchronously, and attach a click handler that passes the friend's id as a string extra.
 */
package calnorex.abeasy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.FriendUserInfoActivity;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.ComposedFriend;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.network.response.GetFriendsResult;
import calnorex.abeasy.utils.AsyncImageLoader;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 我的好友列表，点击好友打开好友资料
 */
public class FriendListFragment extends Fragment {

    private Common mCommonKits;
    private CalnoRexAPIService mCalnoRexAPIService;
    /**
     * Backing list shared with FriendAdapter. It changes only inside the Retrofit response
     * callback, which Android delivers on the main thread.
     */
    private List<ComposedFriend> mFriends = new ArrayList<>();
    private FriendAdapter mFriendAdapter;

    public static FriendListFragment newInstance() {
        FriendListFragment fragment = new FriendListFragment();
        // An empty bundle; the fragment reads no arguments.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCommonKits = new Common(getActivity());
        // Requires the host to be MainActivity, which supplies the Retrofit instance.
        mCalnoRexAPIService = ((MainActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_friend_list, container, false);

        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_friend_list);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_friends);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is attached before loadFriends, so notifyDataSetChanged in the callback
        // always has a list to refresh.
        mFriendAdapter = new FriendAdapter();
        recyclerView.setAdapter(mFriendAdapter);
        // Runs on each onCreateView, so returning to this screen from the back stack fetches the
        // list again.
        loadFriends();
        return v;
    }

    private void loadFriends() {
        Call<GetFriendsResult> apiGetAllMyFriends = mCalnoRexAPIService.GetAllMyFriends(
                String.valueOf(1), mCommonKits.getCurrentUser().getToken());
        apiGetAllMyFriends.enqueue(new Callback<GetFriendsResult>() {
            @Override
            public void onResponse(Call<GetFriendsResult> call, Response<GetFriendsResult> response) {
                // The callback can arrive after the fragment is detached; returning early avoids
                // using a null activity.
                if (!isAdded()) {
                    return;
                }
                GetFriendsResult result = response.body();
                // getCode returns a boxed value that intValue unboxes. Example: -1 shows the
                // server error, 0 shows the server message, and any other code loads the list.
                if (result == null || result.getCode().intValue() == -1) {
                    ToastUtil.show(getActivity(), mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError));
                } else if (result.getCode().intValue() == 0) {
                    ToastUtil.show(getActivity(), result.getMsg());
                } else {
                    // Clear then addAll replaces the previous list entirely instead of appending
                    // to it.
                    mFriends.clear();
                    mFriends.addAll(result.getComposedFriends());
                    mFriendAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<GetFriendsResult> call, Throwable throwable) {
                // Failures are reported only while the fragment is still attached to an activity.
                if (isAdded()) {
                    ToastUtil.show(getActivity(), mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError));
                }
            }
        });
    }

    /**
     * Caches the views of one row so binding does not search the layout again for each friend.
     */
    private class FriendHolder extends RecyclerView.ViewHolder {
        private ImageView mThumbnailImageView;
        private TextView mNickNameTextView;
        private TextView mAccountTextView;

        FriendHolder(View cell) {
            super(cell);
            mThumbnailImageView = (ImageView) cell.findViewById(R.id.image_view_user_thumbnail);
            mNickNameTextView = (TextView) cell.findViewById(R.id.text_view_nick_name);
            mAccountTextView = (TextView) cell.findViewById(R.id.text_view_calnorex_account);
        }

        void bind(final ComposedFriend friend) {
            mNickNameTextView.setText(friend.getNickName());
            mAccountTextView.setText(friend.getCalnoRexAccount());
            // Example: a thumbnail of "a.jpg" is loaded from Host.RetrieveFile followed by
            // "/a.jpg".
            AsyncImageLoader.getInstace().loadimage(getActivity(), Host.RetrieveFile + "/" + friend.getThumbnail(), mThumbnailImageView);
            // Set on every bind because holders are recycled. The final friend parameter ties each
            // click to the row's current data.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FriendUserInfoActivity.class);
                    // The id is sent as a String, so the receiving activity reads it with that
                    // type.
                    intent.putExtra(FriendUserInfoActivity.EXTRA_FRIEND_ID, String.valueOf(friend.getId()));
                    startActivity(intent);
                }
            });
        }
    }

    private class FriendAdapter extends RecyclerView.Adapter<FriendHolder> {
        @Override
        public FriendHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FriendHolder(LayoutInflater.from(getActivity()).inflate(R.layout.recycler_friend_item, parent, false));
        }

        @Override
        public void onBindViewHolder(FriendHolder holder, int position) {
            // The position indexes mFriends directly, so the list and the count below must stay in
            // step.
            holder.bind(mFriends.get(position));
        }

        @Override
        public int getItemCount() {
            // An empty list shows no rows, which is also the state before the first response
            // arrives.
            return mFriends.size();
        }
    }
}
