/*
 * Feeds the main screen's pager with the caller's fragments and gives each tab a title and an
 * icon. Titles and icons come from two parallel four-entry arrays indexed by page position, so the
 * fragment list should hold at most four pages. getTabView builds a custom tab view from the same
 * index.
 */
package com.brasavia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.brasavia.clouddisk.R;
import com.havik.base.BaseFragment;

import java.util.ArrayList;

public class MainFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Index i here pairs with imageResId[i] and with fragmentList.get(i).
     */
    private String tabTitles[] = new String[]{"云盘", "云备份", "分享", "更多"};

    private int[] imageResId = new int[]{R.drawable.selector_cloud, R.drawable.selector_backup, R.drawable.selector_share, R.drawable.selector_more};


    Context context;
    ArrayList<BaseFragment> fragmentList;

    public MainFragmentAdapter(Context context, FragmentManager fm, ArrayList<BaseFragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // An empty list yields null instead of an IndexOutOfBoundsException.
        return fragmentList.size() == 0 ? null : fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList == null ? 0 : fragmentList.size();
    }

    //显示于顶部Tab
    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }


    /**
     * 获取Tab View
     */
    public View getTabView(int position){
        // Inflated without a parent, so the caller must attach the returned view itself.
        View v= LayoutInflater.from(context).inflate(R.layout.table_title,null);
        TextView tv= (TextView) v.findViewById(androidx.loader.R.id.text);
        tv.setText(tabTitles[position]);
        ImageView img= (ImageView) v.findViewById(androidx.loader.R.id.icon);
        img.setImageResource(imageResId[position]);
        return v;
    }
}
