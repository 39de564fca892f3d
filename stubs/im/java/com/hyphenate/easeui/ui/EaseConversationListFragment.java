// Stand-in for EaseUI (the Hyphenate IM SDK's UI kit): its conversation list screen, of which the
// app only names the type (it shows its own list, MessageListFragment).
package com.hyphenate.easeui.ui;

import android.support.v4.app.Fragment;

public class EaseConversationListFragment extends Fragment {
}
