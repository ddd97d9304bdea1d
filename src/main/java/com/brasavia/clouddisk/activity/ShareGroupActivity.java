/*
 * Lets the user pick groups from a server list, narrowed by a typed search term, and returns the
 * ticked ones to the caller. onCreate wires the views, hands the list groupInfos to the adapter
 * and calls getData. Pressing search on the keyboard stores the text in searchName and calls
 * getData again, which refills the same list and re-ticks the caller's earlier choice. Tapping
 * tvSure sends the selected entries back under "data" with RESULT_OK.
 */
package com.brasavia.clouddisk.activity;

import com.brasavia.Config;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.brasavia.adapter.GroupAdapter;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.entity.GroupInfoEntity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.utils.KeyboardUtils;

import java.util.ArrayList;

import okhttp3.Call;

/**
 * 选择共享用户组界面
 */
public class ShareGroupActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout llBack;
    private EditText etSearch;
    private RecyclerView rvShareUser;
    private TextView tvSure;
    /**
     * Starts empty, so the first request from onCreate sends an empty group_name.
     */
    String searchName = "";
    ArrayList<GroupInfoEntity> groupInfos;
    /**
     * Built over groupInfos itself, so getData refreshes the screen by changing that list in place
     * and then notifying.
     */
    private GroupAdapter groupAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_group);
        llBack = findViewById(R.id.llBack);
        etSearch = findViewById(R.id.etSearch);
        rvShareUser = findViewById(R.id.rvShareUser);
        tvSure = findViewById(R.id.tvSure);
        llBack.setOnClickListener(this);
        tvSure.setOnClickListener(this);

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action is handled; returning false for other actions
                // leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardUtils.hideKeyboard(etSearch);
                    searchName = etSearch.getText().toString();
                    getData();
                    return true;
                }
                return false;
            }
        });

        groupInfos = new ArrayList<>();
        groupAdapter = new GroupAdapter(groupInfos);
        rvShareUser.setLayoutManager(new LinearLayoutManager(this));
        rvShareUser.setAdapter(groupAdapter);
        getData();


    }

    /**
     * Sends a GET with group_review=adopt and the current searchName. The response is read as a
     * GroupListEntity whose datas list replaces the contents of groupInfos.
     */
    private void getData() {
        // 加adopt过滤用户/用户组
        new OkHttpRequest.Builder()
                .url(Config.SERVER + "/api/v2/groups")
                .addRequestParams("group_review", "adopt")
                .addRequestParams("group_name", searchName)
                .get(new BaseNetCallBack(ShareGroupActivity.this) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        Gson gson = new Gson();
                        GroupListEntity groupListEntity = gson.fromJson(response, GroupListEntity.class);
                        ArrayList<GroupInfoEntity> infos_new = groupListEntity.getDatas();
                        // Clearing first drops the rows of the previous search; a response without
                        // datas leaves the list empty.
                        groupInfos.clear();
                        if (infos_new != null) {
                            groupInfos.addAll(infos_new);
                        }
                        // Re-ticks the groups the caller passed under "data" (its current choice).
                        ArrayList<GroupInfoEntity> picked = (ArrayList<GroupInfoEntity>) getIntent().getSerializableExtra("data");
                        // Matching is by group_number. If the caller passed groups A and B and the
                        // server returns A and C, only A is ticked.
                        for (GroupInfoEntity entity : groupInfos) {
                            for (int i = 0; picked != null && i < picked.size(); i++) {
                                if (entity.getGroup_number().equals(picked.get(i).getGroup_number())) {
                                    entity.setSelect(true);
                                }
                            }
                        }
                        groupAdapter.notifyDataSetChanged();

                    }
                });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
            case R.id.tvSure:
                // Gathers only entries whose select flag is set. With none ticked, an empty list
                // is still returned with RESULT_OK, while llBack finishes without setting a
                // result.
                ArrayList<GroupInfoEntity> groupInfoEntities = new ArrayList<>();
                for (GroupInfoEntity entity : groupInfos) {
                    if (entity.isSelect())
                        groupInfoEntities.add(entity);
                }
                Intent intent = new Intent();
                intent.putExtra("data", groupInfoEntities);
                setResult(RESULT_OK, intent);
                finish();
                break;

        }
    }


    /**
     * Gson target for the group list response, with fields named after the JSON keys total and
     * datas; total is read as a string.
     */
    private class GroupListEntity {
        private String total;

        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        private ArrayList<GroupInfoEntity> datas;

        public ArrayList<GroupInfoEntity> getDatas() {
            return datas;
        }

        public void setDatas(ArrayList<GroupInfoEntity> datas) {
            this.datas = datas;
        }
    }
}
