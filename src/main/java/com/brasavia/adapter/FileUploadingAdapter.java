/*
 * Shows a RecyclerView list of upload tasks, one row per UploadTask in a list that the adapter
 * holds by reference and reads on every bind and click. Binding picks a file-type icon from the
 * end of the file name. It fills in the uploaded and total sizes, the rate and a round progress
 * percent, and maps the string status code to status and speed text. Clicks change the task in
 * place. The select area toggles its select flag and redraws the list. The progress area flips the
 * status between "3" and "0" after network checks. Each click then calls an optional listener that
 * the owner sets through setOnItemClickListener.
 */
package com.brasavia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.ActivityTaskManager;
import com.brasavia.MyApplication;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.entity.UploadTask;
import com.brasavia.ui.RoundProgressBar;
import com.brasavia.utils.CacheManageUtil;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.NetworkUtils;
import com.brasavia.utils.SharedPreferencesUtils;
import com.brasavia.utils.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FileUploadingAdapter extends RecyclerView.Adapter<FileUploadingAdapter.ViewHolder> {
    /**
     * Assigned from the constructor argument, so this is the caller's own list. Rows reflect its
     * current contents on the next notify, and clicks change its elements directly. It must not be
     * null, since getItemCount calls size on it.
     */
    private ArrayList<UploadTask> uploadTasks;
    /**
     * Stays null until setOnItemClickListener is called. Both click handlers check for null and
     * skip the callback, but their task change still happens.
     */
    private OnItemClickListener onItemClickListener;
    /**
     * Used only to show the dialogs in the progress click; rows are inflated with the parent's
     * context instead.
     */
    private Context context;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself.
        // ViewHolder looks up every view by id in this layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_downloading,
                parent, false);
        ViewHolder holder = new ViewHolder(view);

        // Listeners are set once per holder here rather than on every bind. They therefore read
        // the holder's current position at click time instead of capturing one.
        holder.rlSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 while the item is being removed or a layout is
                // pending. The range check drops such clicks and any position past the end of the
                // list.
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < uploadTasks.size()) {
                    UploadTask task = uploadTasks.get(position);
                    if (task.isSelect()) {
                        task.setSelect(false);
                    } else {
                        task.setSelect(true);
                    }
                    // Redraws every row so that onBindViewHolder refreshes ivSelect for the
                    // toggled task.
                    notifyDataSetChanged();

                    if (onItemClickListener != null) {// 选择
                        onItemClickListener.onSelect();
                    }
                }
            }
        });

        holder.rlProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Network type 5 combined with the enabled preference blocks the toggle and offers
                // a dialog; type -1 blocks it with a plain dialog; any other type goes on to the
                // toggle. getNetworkType is called separately for each check.
                if (NetworkUtils.getNetworkType(MyApplication.getInstance()) == 5 && SharedPreferencesUtils.isEnableWifi()) {
                    // wifi 提示
                    DialogUtils.showDialog(context, context.getResources().getString(R.string.wifi_tip), "去“更多”设置", "知道了", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtils.closeCommonDialog();

                            // Requires at least one activity registered under "MainActivity",
                            // because get(0) is taken directly. It switches that activity to tab
                            // index 3, then closes every other activity.
                            MainActivity mainActivity = (MainActivity) ActivityTaskManager.getInstance().getActivity("MainActivity").get(0);
                            mainActivity.onTableSelected(3);
                            ActivityTaskManager.getInstance().closeAllActivityExceptOne("MainActivity");
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtils.closeCommonDialog();
                        }
                    });
                } else if (NetworkUtils.getNetworkType(MyApplication.getInstance()) == -1) {
                    // 网络未连接不能上传
                    DialogUtils.showDialog(context, "网络未连接不能上传/下载");
                } else {
                    int position = holder.getAdapterPosition();
                    if (position >= 0 && position < uploadTasks.size()) {
                        UploadTask task = uploadTasks.get(position);

                        // A paused task (status "3") can always be resumed. Any other status can
                        // be paused only if isEnablePause is true; otherwise a toast is shown and
                        // nothing changes.
                        if (!task.isEnablePause() && !task.getStatus().equals("3")) {
                            ToastUtil.showShortToast(MyApplication.getInstance(), "不可操作");
                            return;
                        }
                        // For example, "2" with pause enabled becomes "3", and "3" becomes "0". No
                        // notify happens on this path, so the row keeps its old text until the
                        // owner refreshes the list.
                        if (task.getStatus().equals("3")) {
                            task.setStatus("0");
                        } else {
                            task.setStatus("3");
                        }

                        if (onItemClickListener != null) {// 开始/暂停
                            onItemClickListener.onStartedOrPauseed();
                            return;
                        }
                    }
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UploadTask task = uploadTasks.get(position);
        String fileName = task.getFileName();

        // Groups are tested in order and the first match sets the icon. Only exact all-lower or
        // all-upper suffixes match, so a name like "Clip.Mp4" gets the generic icon.
        if (fileName.endsWith("mp4") || fileName.endsWith("MP4")
                || fileName.endsWith("rmvb") || fileName.endsWith("RMVB")
                || fileName.endsWith("avi") || fileName.endsWith("AVI")
                || fileName.endsWith("3gp") || fileName.endsWith("3GP")
                || fileName.endsWith("rm") || fileName.endsWith("RM")
                || fileName.endsWith("mkv") || fileName.endsWith("MKV")
                || fileName.endsWith("flv") || fileName.endsWith("FLV")
                || fileName.endsWith("mov") || fileName.endsWith("MOV")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_video_icon);
        } else if (fileName.endsWith("mp3") || fileName.endsWith("MP3") || fileName.endsWith("wav")
                || fileName.endsWith("WAV") || fileName.endsWith("aac")
                || fileName.endsWith("AAC") || fileName.endsWith("wma")
                || fileName.endsWith("WMA") || fileName.endsWith("flac")
                || fileName.endsWith("FLAC") || fileName.endsWith("ogg") || fileName.endsWith("OGG")
                || fileName.endsWith("amr") || fileName.endsWith("AMR")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_music_icon);
        } else if (fileName.endsWith("jpg") || fileName.endsWith("JPG")
                || fileName.endsWith("jpeg") || fileName.endsWith("JPEG")
                || fileName.endsWith("gif") || fileName.endsWith("GIF")
                || fileName.endsWith("png") || fileName.endsWith("PNG")
                || fileName.endsWith("bmp") || fileName.endsWith("BMP")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_picture_icon);
        } else if (fileName.endsWith("doc") || fileName.endsWith("DOC")
                || fileName.endsWith("docx") || fileName.endsWith("DOCX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_word_icon);
        } else if (fileName.endsWith("xls") || fileName.endsWith("XLS")
                || fileName.endsWith("xlsx") || fileName.endsWith("XLSX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_xls_icon);
        } else if (fileName.endsWith("ppt") || fileName.endsWith("PPT")
                || fileName.endsWith("pptx") || fileName.endsWith("PPTX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_ppt_icon);
        } else if (fileName.endsWith("pdf") || fileName.endsWith("PDF")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_pdf_icon);
        } else if (fileName.endsWith("zip") || fileName.endsWith("ZIP")
                || fileName.endsWith("7z") || fileName.endsWith("7Z")
                || fileName.endsWith("rar") || fileName.endsWith("RAR")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_zip_icon);
        } else if (fileName.endsWith("txt") || fileName.endsWith("TXT")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_txt_icon);
        } else {
            holder.ivFolderType.setImageResource(R.mipmap.content_other_icon);
        }

        // Sizes pass through CacheManageUtil.getFormatSize; tvChar only holds the separator
        // between them.
        holder.tvDownloadedSize.setText(CacheManageUtil.getFormatSize(task.getUploadSize()));
        holder.tvChar.setText(" / ");
        holder.tvFileSize.setText(CacheManageUtil.getFormatSize(task.getFileSize()));
        holder.tvSpeed.setText(task.getRate());
        holder.tvFolderName.setText(task.getFileName());

        holder.ivSelect.setSelected(task.isSelect());

        // For example, 512 uploaded of 2048 gives 25.0 and a progress of 25. The int cast
        // truncates, so 99.9 shows 99. With both sizes at 0 the result is NaN, which casts to 0.
        float percent = task.getUploadSize() * 100.0F / task.getFileSize();
        holder.pbPercent.setProgress((int) percent);
        // Every branch sets tvStatus, but tvSpeed stays as the rate set above unless a branch
        // overwrites it. Status 4 or any unlisted value shows no status text.
        if (task.getStatus().equals("0")) {// 就绪
            holder.tvStatus.setText("就绪");
            holder.tvSpeed.setText("");
        } else if (task.getStatus().equals("1")) {// 准备上传
            holder.tvStatus.setText("");
            holder.tvSpeed.setText("准备上传");
        } else if (task.getStatus().equals("2")) {// 上传中
            // Reuses the untruncated percent with one decimal, so 512 of 2048 shows "25.0%".
            holder.tvStatus.setText(new DecimalFormat("0.0").format(percent) + "%");
        } else if (task.getStatus().equals("3")) {// 已暂停
            holder.tvStatus.setText("开始");
            holder.tvSpeed.setText("已暂停");
            // Changes the model during binding: the rate is cleared so that once the task resumes,
            // the earlier tvSpeed assignment starts from an empty rate.
            task.setRate("");
        } else if (task.getStatus().equals("6")) {// 获取上传URL地址
            holder.tvStatus.setText("");
            holder.tvSpeed.setText("正在获取上传地址");
        } else if (task.getStatus().equals("5")) {// 异常
            holder.tvStatus.setText("异常");
        } else if (task.getStatus().equals("7")) {// error
            holder.tvStatus.setText("异常");
        } else {
            holder.tvStatus.setText("");
        }
    }

    @Override
    public int getItemCount() {
        // Follows the shared list directly. The owner must notify after adding or removing tasks,
        // or RecyclerView's count falls out of step.
        return uploadTasks.size();
    }

    /**
     * Keeps the list and context as given. No listener is set here, so callbacks stay off until
     * setOnItemClickListener.
     */
    public FileUploadingAdapter(Context context, ArrayList<UploadTask> uploadTasks) {
        this.uploadTasks = uploadTasks;
        this.context = context;
    }

    /**
     * Caches the row's views once per holder so that binding does not repeat the findViewById
     * lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rlItem;// 基体布局
        public ImageView ivFolderType;// 文件类型图标
        public TextView tvFolderName;// 文件名称
        public TextView tvDownloadedSize;// 已上传大小
        public TextView tvFileSize;// 文件大小
        public TextView tvChar;// 分隔符
        public TextView tvSpeed;// 上传速度
        /**
         * Tap target for start and pause; it wraps the progress ring and the status text.
         */
        public RelativeLayout rlProgress;
        public RoundProgressBar pbPercent;// 上传进度
        public TextView tvStatus;// 状态
        public RelativeLayout rlSelect;// 选择布局
        public ImageView ivSelect;// 选择图标

        public ViewHolder(View itemView) {
            super(itemView);

            rlItem = (RelativeLayout) itemView.findViewById(R.id.rlItem);
            ivFolderType = (ImageView) itemView.findViewById(R.id.ivFolderType);
            tvFolderName = (TextView) itemView.findViewById(R.id.tvFolderName);
            tvDownloadedSize = (TextView) itemView.findViewById(R.id.tvDownloadedSize);
            tvFileSize = (TextView) itemView.findViewById(R.id.tvFileSize);
            tvChar = (TextView) itemView.findViewById(R.id.tvChar);
            tvSpeed = (TextView) itemView.findViewById(R.id.tvSpeed);
            rlProgress = (RelativeLayout) itemView.findViewById(R.id.rlProgress);
            pbPercent = (RoundProgressBar) itemView.findViewById(R.id.pbPercent);
            tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
            rlSelect = (RelativeLayout) itemView.findViewById(R.id.rlSelect);
            ivSelect = (ImageView) itemView.findViewById(R.id.ivSelect);
        }
    }

    /**
     * onStartedOrPauseed fires after a task's status has been flipped but before any redraw.
     * onSelect fires after the select flag changed and the list was notified.
     */
    public interface OnItemClickListener {
        void onStartedOrPauseed();

        void onSelect();
    }

    /**
     * Replaces any earlier listener; passing null turns callbacks off without affecting the
     * toggles themselves.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
