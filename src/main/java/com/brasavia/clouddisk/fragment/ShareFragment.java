/*
 * Hosts two tabs in a NoScrollViewPager: the user's own shares (MyShareFragment) and shares
 * received from others (ShareToMeFragment). A header row with two entries switches between them.
 * Page changes from the pager and taps on the headers both go through onTableSelected, which
 * recolours the titles, moves the underline and sets the pager. Selection, select-all and refresh
 * requests from outside go to whichever child is on screen. Switching tabs refreshes the newly
 * shown child and clears the selection in both.
 */
package com.brasavia.clouddisk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.brasavia.adapter.MainFragmentAdapter;
import com.brasavia.clouddisk.R;
import com.brasavia.ui.NoScrollViewPager;
import com.havik.base.BaseFragment;

import java.util.ArrayList;

public class ShareFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout rlTable1;
    private TextView tvTable1;
    private View vLine1;
    private RelativeLayout rlTable2;
    private TextView tvTable2;
    private View vLine2;

    private NoScrollViewPager vpMain;
    /**
     * Lives as long as the fragment, not its view. onCreateView builds the two children and the
     * adapter only while this list is empty, so a recreated view reuses them.
     */
    private ArrayList<BaseFragment> fragmentList = new ArrayList<>();
    private MyShareFragment shareFile1Fragment;
    private ShareToMeFragment shareFile2Fragment;
    private MainFragmentAdapter mainFragmentAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_file, container, false);
        rlTable1 = view.findViewById(R.id.rlTable1);
        tvTable1 = view.findViewById(R.id.tvTable1);
        vLine1 = view.findViewById(R.id.vLine1);
        rlTable2 = view.findViewById(R.id.rlTable2);
        tvTable2 = view.findViewById(R.id.tvTable2);
        vLine2 = view.findViewById(R.id.vLine2);

        vpMain = view.findViewById(R.id.vpMain);

        rlTable1.setOnClickListener(this);
        rlTable2.setOnClickListener(this);

        if (fragmentList.size() == 0) {
            shareFile1Fragment = new MyShareFragment();
            shareFile2Fragment = new ShareToMeFragment();
            fragmentList.add(shareFile1Fragment);
            fragmentList.add(shareFile2Fragment);

            // Uses the child fragment manager because the pages are nested inside this fragment.
            mainFragmentAdapter = new MainFragmentAdapter(getActivity(), getChildFragmentManager(), fragmentList);
        }
        vpMain.setAdapter(mainFragmentAdapter);
        // Page changes from any source update the header through onTableSelected.
        vpMain.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                onTableSelected(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Starts on the first tab each time the view is created.
        onTableSelected(0);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlTable1:

                // Refreshes only when switching from the other tab, not when the tapped tab is
                // already shown.
                if (vpMain.getCurrentItem() != 0) {
                    shareFile1Fragment.onRefreshData();
                }
                vpMain.setCurrentItem(0);
                break;

            case R.id.rlTable2:
                if (vpMain.getCurrentItem() != 1) {
                    shareFile2Fragment.onRefreshData();
                }
                vpMain.setCurrentItem(1);
                break;
        }
        // Both children drop their selection after any tab tap, so the shared menu does not stay
        // open for a list that is no longer shown.
        shareFile1Fragment.cancelSelect();
        shareFile2Fragment.cancelSelect();
    }

    /**
     * Positions other than 0 and 1 leave the header and pager unchanged.
     */
    public void onTableSelected(int position) {
        switch (position) {
            case 0://我的分享
                tvTable1.setTextColor(getResources().getColor(R.color.colorButton));
                tvTable2.setTextColor(getResources().getColor(R.color.textNormal));
                vLine1.setVisibility(View.VISIBLE);
                vLine2.setVisibility(View.GONE);
                vpMain.setCurrentItem(0);
                break;
            case 1://分享给我的
                tvTable1.setTextColor(getResources().getColor(R.color.textNormal));
                tvTable2.setTextColor(getResources().getColor(R.color.colorButton));
                vLine1.setVisibility(View.GONE);
                vLine2.setVisibility(View.VISIBLE);
                vpMain.setCurrentItem(1);
                break;
        }
    }

    /**
     * Clears the selection only in the child currently shown.
     */
    public void cancelSelect() {
        switch (vpMain.getCurrentItem()) {
            case 0://我的分享
                shareFile1Fragment.cancelSelect();
                break;
            case 1://分享给我的
                shareFile2Fragment.cancelSelect();
                break;
        }
    }

    /**
     * Selects all only in the child currently shown.
     */
    public void selectAll() {
        switch (vpMain.getCurrentItem()) {
            case 0://我的分享
                shareFile1Fragment.selectAll();
                break;
            case 1://分享给我的
                shareFile2Fragment.selectAll();
                break;
        }
    }

    @Override
    public void onRefreshData() {
        // Guarded because a refresh may be requested before the view and its children exist.
        if (vpMain != null) {
            if (vpMain.getCurrentItem() == 0) {
                if (shareFile1Fragment != null) {
                    shareFile1Fragment.onRefreshData();
                }
            } else {
                if (shareFile2Fragment != null) {
                    shareFile2Fragment.onRefreshData();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }
}
