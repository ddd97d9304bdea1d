// Stand-in for com.lcw.library.imagepicker's picker screen, written from the app's calls.
// Lists the device's images and/or videos from MediaStore; rows toggle a check box; 确定 returns the paths.
package com.lcw.library.imagepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lcw.library.imagepicker.ImagePicker;
import com.lcw.library.imagepicker.manager.SelectionManager;

import java.io.File;
import java.util.ArrayList;

public class ImagePickerActivity extends Activity {

    private final ArrayList<String> paths = new ArrayList<>();
    private Button btnConfirm;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ImagePicker picker = ImagePicker.getInstance();
        final SelectionManager selection = SelectionManager.getInstance();
        if (picker.isShowImage()) {
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        if (picker.isShowVideo()) {
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        final int size = (int) (64 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView tvTitle = new TextView(this);
        tvTitle.setText(picker.getTitle());
        tvTitle.setTextSize(18);
        tvTitle.setPadding(size / 4, 0, 0, 0);
        bar.addView(tvTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        btnConfirm = new Button(this);
        bar.addView(btnConfirm);
        root.addView(bar);

        // A plain list with one row per file; the library shows a grid with folder switching and
        // an image preview screen, none of which this stub has.
        ListView listView = new ListView(this);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public Object getItem(int position) {
                return paths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = (LinearLayout) convertView;
                if (row == null) {
                    row = new LinearLayout(ImagePickerActivity.this);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    CheckBox cb = new CheckBox(ImagePickerActivity.this);
                    cb.setClickable(false);
                    cb.setFocusable(false);
                    row.addView(cb);
                    ImageView iv = new ImageView(ImagePickerActivity.this);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    row.addView(iv, new LinearLayout.LayoutParams(size, size));
                    row.addView(new TextView(ImagePickerActivity.this));
                }
                String path = paths.get(position);
                ((CheckBox) row.getChildAt(0)).setChecked(selection.getSelectPaths().contains(path));
                if (picker.getImageLoader() != null) {
                    picker.getImageLoader().loadImage((ImageView) row.getChildAt(1), path);
                }
                ((TextView) row.getChildAt(2)).setText(new File(path).getName());
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!selection.toggle(paths.get(position), picker.getMaxCount())) {
                    Toast.makeText(ImagePickerActivity.this, "最多只能选择" + picker.getMaxCount() + "个", Toast.LENGTH_SHORT).show();
                }
                adapter.notifyDataSetChanged();
                updateConfirm();
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> selected = new ArrayList<>(selection.getSelectPaths());
                if (!selected.isEmpty()) {
                    setResult(RESULT_OK, new Intent().putStringArrayListExtra(ImagePicker.EXTRA_SELECT_IMAGES, selected));
                }
                finish();
            }
        });
        updateConfirm();
    }

    private void updateConfirm() {
        btnConfirm.setText("确定(" + SelectionManager.getInstance().getSelectPaths().size() + "/" + ImagePicker.getInstance().getMaxCount() + ")");
    }

    private void query(Uri uri) {
        Cursor cursor;
        try {
            cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
        } catch (RuntimeException e) { // 无存储权限
            return;
        }
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            if (path != null) {
                paths.add(path);
            }
        }
        cursor.close();
    }
}
