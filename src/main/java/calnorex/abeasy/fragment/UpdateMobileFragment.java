package calnorex.abeasy.fragment;

import android.support.v4.app.Fragment;

/**
 * 更换手机号（只有名字被用到：账号安全页的标签）
 */
public class UpdateMobileFragment extends Fragment {
}
