/*
 * Lets the user search for users and build a list of share receivers, which is then returned to
 * the caller. The selected list starts from the "data" extra and is shown in a four-column grid.
 * Each edit of the search box queries the user search endpoint and redraws the result list,
 * ticking rows whose user_number is already selected. Ticking or unticking a result adds it to or
 * removes it from the selected list, and deleting from the grid unticks the matching result, so
 * both lists stay in step by user_number. The confirm button returns the selected list under
 * "data" with RESULT_OK.
 */
package com.brasavia.clouddisk.activity;

import com.brasavia.Config;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brasavia.adapter.UserAdapter;
import com.brasavia.adapter.UserSelectedAdapter;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.entity.UserInfo2Entity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * 选择分享用户界面
 */
public class ShareUserActivity extends BaseActivity implements View.OnClickListener{
    private LinearLayout llBack;
    private EditText etSearch;
    private RecyclerView rvUserSelected;
    private RecyclerView rvShareUser;
    private TextView tvSure;
    private RelativeLayout rlNoData;
    /**
     * Starts empty, and no search runs until the text first changes, so the result list stays
     * empty until then.
     */
    String searchName="";

    /**
     * Current search results. Each reply refills this same list object, so the adapter keeps
     * pointing at it.
     */
    ArrayList<UserInfo2Entity> userInfos;
    private UserAdapter userAdapter;

    /**
     * Selected users, seeded from the intent and returned on confirm. Entries are matched to
     * results by user_number, not by object identity.
     */
    ArrayList<UserInfo2Entity> userSelectedInfos;
    private UserSelectedAdapter userSelectedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_user);
        llBack=(LinearLayout)findViewById(R.id.llBack);
        etSearch=(EditText)findViewById(R.id.etSearch);
        rvUserSelected=(RecyclerView)findViewById(R.id.rvUserSelected);
        rvShareUser=(RecyclerView)findViewById(R.id.rvShareUser);
        tvSure=(TextView)findViewById(R.id.tvSure);
        rlNoData=(RelativeLayout)findViewById(R.id.rlNoData);
        llBack.setOnClickListener(this);
        tvSure.setOnClickListener(this);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change sends a new search, including one with an empty name after the box
                // is cleared.
                searchName=etSearch.getText().toString();
                getData();
            }
        });

        // The selected list must exist before the adapter below is built, because the adapter is
        // handed this same list.
        userSelectedInfos=new ArrayList<>();
        ArrayList<UserInfo2Entity> userInfo2Entities= (ArrayList<UserInfo2Entity>) getIntent().getSerializableExtra("data");
        if(userInfo2Entities!=null)
            userSelectedInfos.addAll(userInfo2Entities);

        userSelectedAdapter=new UserSelectedAdapter(this,userSelectedInfos);
        rvUserSelected.setLayoutManager(new GridLayoutManager(this,4));
        rvUserSelected.setAdapter(userSelectedAdapter);
        userSelectedAdapter.setOnDeleteListener(new UserSelectedAdapter.OnDeleteListener() {
            @Override
            public void onDelete(UserInfo2Entity userInfo2Entity) {
                // Only the first result with the same user_number is unticked. If that user is not
                // in the current results, nothing changes apart from the redraw.
                for (UserInfo2Entity userInfo : userInfos){
                    if(userInfo.getUser_number().equals(userInfo2Entity.getUser_number())) {
                        userInfo.setSelect(false);
                        break;
                    }
                }
                userAdapter.notifyDataSetChanged();
            }
        });

        userInfos=new ArrayList<>();
        userAdapter=new UserAdapter(this,userInfos);
        rvShareUser.setLayoutManager(new LinearLayoutManager(this));
        rvShareUser.setAdapter(userAdapter);
        userAdapter.setOnSelectListener(new UserAdapter.OnSelectListener() {
            @Override
            public void onSelected(UserInfo2Entity userInfo2Entity) {
                // isSelect is read as the new state. True adds the user unless one with the same
                // number is already present; false removes the entries with that number.
                String number=userInfo2Entity.getUser_number();
                boolean isSelected=userInfo2Entity.isSelect();
                if(isSelected){
                    for (int i = 0; i < userSelectedInfos.size(); i++) {
                        UserInfo2Entity userInfo = userSelectedInfos.get(i);
                        if(number.equals(userInfo.getUser_number())){
                            // Returning here skips the redraw, since the selected list did not
                            // change.
                            return;
                        }
                    }
                    userSelectedInfos.add(userInfo2Entity);
                }else {
                    for (int i = 0; i < userSelectedInfos.size(); i++) {
                        UserInfo2Entity userInfo = userSelectedInfos.get(i);
                        if(number.equals(userInfo.getUser_number())){
                            // Matches by number, so an entry that came from the intent is removed
                            // even though it is a different object from the result row.
                            userSelectedInfos.remove(userInfo);
                        }
                    }
                }

                userSelectedAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * 获取数据
     */
    private void getData() {
        // Sends the current search text as the username query parameter.
        new OkHttpRequest.Builder()
                .url(Config.SERVER + "/api/v2/userSearch")
                .addRequestParams("username",searchName)
                .get(new BaseNetCallBack(this) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        Gson gson = new Gson();
                        ArrayList<UserInfo2Entity> userInfo=gson.fromJson(response
                                ,new TypeToken<List<UserInfo2Entity>>(){}.getType());
                        userInfos.clear();
                        // A null or empty reply leaves the list empty and shows the no-data view.
                        if(userInfo!=null)
                            userInfos.addAll(userInfo);

                        // Restores the ticked state of results that are already selected. For
                        // example, a user picked in an earlier search appears ticked again when
                        // searched for later.
                        for (UserInfo2Entity userinfo1 : userInfos) {
                            for (UserInfo2Entity userinfo2 : userSelectedInfos) {
                                if(userinfo1.getUser_number().equals(userinfo2.getUser_number())){
                                    userinfo1.setSelect(true);
                                    break;
                                }
                            }
                        }

                        userAdapter.notifyDataSetChanged();
                        rlNoData.setVisibility(userInfos.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    // On an error reply the old results are dropped and the no-data view is shown.
                    @Override
                    public void onError(Call call, String method, String url) {
                        userInfos.clear();
                        userAdapter.notifyDataSetChanged();
                        rlNoData.setVisibility(View.VISIBLE);
                    }
                });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.llBack:
                finish();
                break;
            case R.id.tvSure:
                // Returns the whole selected list, including the entries passed in, so the caller
                // gets the full set rather than only the new picks.
                Intent intent = new Intent();//放入要返回的数据
                intent.putExtra("data", userSelectedInfos);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
