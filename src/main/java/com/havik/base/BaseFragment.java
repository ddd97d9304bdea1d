package com.havik.base;

import androidx.fragment.app.Fragment;

/**
 * 所有Fragment的基类
 */
public class BaseFragment extends Fragment {

    /** 刷新页面数据，需要的子类覆盖 */
    public void onRefreshData() {
    }
}
