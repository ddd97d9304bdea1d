/*
 * Hosts two tabbed pages of shared files in a NoScrollViewPager: the user's own shares and files
 * shared to the user. Tab header clicks and page changes both lead to onTableSelected, which
 * colours the chosen tab text, shows its underline and moves the pager. cancelSelect and selectAll
 * forward to whichever page is current, so a parent can act on the visible list. All view fields
 * are set in onCreateView, so the public methods need the view to exist first.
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

public class ShareFileFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout rlTable1;
    private TextView tvTable1;
    private View vLine1;

    private RelativeLayout rlTable2;

    private TextView tvTable2;
    private View vLine2;
    private NoScrollViewPager vpMain;


    /**
     * Rebuilt on every onCreateView, because each created view has a new pager.
     */
    private MainFragmentAdapter mainFragmentAdapter;
    /**
     * Index 0 is the own-shares page and index 1 the shared-to-me page. onClick, onTableSelected,
     * cancelSelect and selectAll all depend on this order.
     */
    private ArrayList<BaseFragment> fragmentList = new ArrayList<>();
    private MyShareFragment shareFile1Fragment;
    private ShareToMeFragment shareFile2Fragment;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_file, container, false);
        rlTable1 = (RelativeLayout) view.findViewById(R.id.rlTable1);
        tvTable1 = (TextView) view.findViewById(R.id.tvTable1);
        vLine1 = view.findViewById(R.id.vLine1);
        rlTable2 = (RelativeLayout) view.findViewById(R.id.rlTable2);
        tvTable2 = (TextView) view.findViewById(R.id.tvTable2);
        vLine2 = view.findViewById(R.id.vLine2);

        vpMain = (NoScrollViewPager) view.findViewById(R.id.vpMain);

        rlTable1.setOnClickListener(this);
        rlTable2.setOnClickListener(this);
        // The pages are made once per instance, so a recreated view reuses them.
        if (fragmentList.size() == 0) {
            shareFile1Fragment = new MyShareFragment();
            shareFile2Fragment = new ShareToMeFragment();

            fragmentList.add(shareFile1Fragment);
            fragmentList.add(shareFile2Fragment);
        }
        // The child fragment manager ties the pages to this fragment's lifecycle instead of the
        // activity's.
        mainFragmentAdapter = new MainFragmentAdapter(getActivity(), getChildFragmentManager(), fragmentList);
        vpMain.setAdapter(mainFragmentAdapter);
        // Only page selection matters here; scroll progress and scroll state are ignored.
        vpMain.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int index) {
                onTableSelected(index);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // ViewPager raises onPageSelected only when the page actually changes, so on the first
        // page the header styling has to be applied directly.
        onTableSelected(0);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Tab clicks only move the pager. The header styling follows through onPageSelected when
        // the page changes.
        switch (view.getId()) {
            case R.id.rlTable1:
                vpMain.setCurrentItem(0);
                break;
            case R.id.rlTable2:
                vpMain.setCurrentItem(1);
                break;
        }
    }

    /**
     * Indexes other than 0 and 1 change nothing. Calling setCurrentItem from inside onPageSelected
     * causes no loop, because the pager is already on that page and raises no new selection.
     */
    public void onTableSelected(int index) {
        switch (index) {
            case 0:
                tvTable1.setTextColor(getResources().getColor(R.color.colorButton));
                tvTable2.setTextColor(getResources().getColor(R.color.textNormal));
                vLine1.setVisibility(View.VISIBLE);
                vLine2.setVisibility(View.GONE);
                vpMain.setCurrentItem(0);
                break;
            case 1:
                tvTable1.setTextColor(getResources().getColor(R.color.textNormal));
                tvTable2.setTextColor(getResources().getColor(R.color.colorButton));
                vLine1.setVisibility(View.GONE);
                vLine2.setVisibility(View.VISIBLE);
                vpMain.setCurrentItem(1);
                break;
        }
    }

    /**
     * Routes the call to the visible page by pager index. vpMain must already be set, so this
     * works only after onCreateView.
     */
    public void cancelSelect() {
        int currentItem = vpMain.getCurrentItem();
        switch (currentItem) {
            case 0:
                shareFile1Fragment.cancelSelect();
                break;
            case 1:
                shareFile2Fragment.cancelSelect();
                break;
        }
    }

    /**
     * Same routing as cancelSelect, applied to select-all on the visible page.
     */
    public void selectAll() {
        int currentItem = vpMain.getCurrentItem();
        switch (currentItem) {
            case 0:
                shareFile1Fragment.selectAll();
                break;
            case 1:
                shareFile2Fragment.selectAll();
                break;
        }
    }
}
