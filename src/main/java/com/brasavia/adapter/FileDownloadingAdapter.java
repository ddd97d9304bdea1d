/*
 * Shows each DownloadTask of the caller's list as a row with a type icon, downloaded and total
 * size, speed, a round progress ring and a status label, and lets the user toggle selection or
 * pause and resume a task. The click handlers are wired once per holder in onCreateViewHolder. At
 * click time they look up the task by the holder's current adapter position and change its fields
 * in place on the shared list. A selection change rebinds every row and then calls onSelect. A
 * start/pause click is first checked against the network state and then reported through
 * onStartedOrPauseed. onBindViewHolder turns each task's sizes and string status code into the
 * row's texts and progress.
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
import com.brasavia.entity.DownloadTask;
import com.brasavia.ui.RoundProgressBar;
import com.brasavia.utils.CacheManageUtil;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.NetworkUtils;
import com.brasavia.utils.SharedPreferencesUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FileDownloadingAdapter extends RecyclerView.Adapter<FileDownloadingAdapter.ViewHolder> {
    /**
     * Used only by the start/pause handler, to show the network dialogs and read their string
     * resource.
     */
    private Context context;
    /**
     * Holds the caller's list object itself, not a copy. Tasks are fetched by adapter position and
     * edited in place, so the list's order must match what the RecyclerView shows.
     */
    private ArrayList<DownloadTask> downloadTasks;
    /**
     * Optional. Both handlers check it for null before calling, so events are simply not reported
     * while it is unset.
     */
    private OnItemClickListener onItemClickListener;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row's layout params resolve against the
        // RecyclerView, which attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_downloading, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // Listeners are attached once per holder rather than per bind, so the task must be looked
        // up from the position at click time, not captured here.
        holder.rlSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // The holder has no position while its item is being removed or before layout; the
                // click is ignored then, which avoids an out-of-range get.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                DownloadTask task = downloadTasks.get(position);
                if (task.isSelect()) {
                    task.setSelect(false);
                } else {
                    task.setSelect(true);
                }
                // Rebinds every row so the checkmark reflects the new flag. The listener runs
                // after the flag is updated, so it sees the new selection.
                notifyDataSetChanged();
                if (onItemClickListener != null) {
                    onItemClickListener.onSelect();
                }
            }
        });
        holder.rlProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked before the task is touched. Type 5 with the Wi-Fi
                // preference on opens a two-button dialog, and type -1 shows a message; in both
                // cases the status is left unchanged. Only other types reach the toggle.
                if (NetworkUtils.getNetworkType(MyApplication.getInstance()) == 5 && SharedPreferencesUtils.isEnableWifi()) {
                    DialogUtils.showDialog(context, context.getResources().getString(R.string.wifi_tip), "去“更多”设置", "知道了", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes the dialog, then switches the first activity registered as
                            // "MainActivity" to tab 3. It then closes every other activity so that
                            // MainActivity is what remains.
                            DialogUtils.closeCommonDialog();
                            ((MainActivity) ActivityTaskManager.getInstance().getActivity("MainActivity").get(0)).onTableSelected(3);
                            ActivityTaskManager.getInstance().closeAllActivityExceptOne("MainActivity");
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtils.closeCommonDialog();
                        }
                    });
                } else if (NetworkUtils.getNetworkType(MyApplication.getInstance()) == -1) {
                    DialogUtils.showDialog(context, "网络未连接不能上传/下载");
                } else {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    DownloadTask task = downloadTasks.get(position);
                    // Status "2" becomes "0"; every other code, including "1", "4" and "5",
                    // becomes "2". No notify call follows, so the row keeps its old labels until
                    // it is rebound.
                    if (task.getStatus().equals("2")) {
                        task.setStatus("0");
                    } else {
                        task.setStatus("2");
                    }
                    if (onItemClickListener != null) {
                        onItemClickListener.onStartedOrPauseed();
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
        // The name shown and matched is name plus "." plus extension, for example "report" and
        // "pdf" give "report.pdf".
        DownloadTask task = downloadTasks.get(i);
        String fileName = task.getFileName() + "." + task.getFileExt();
        // The icon comes from matching the end of name.ext against all-lowercase or all-uppercase
        // extensions, and the first matching group wins. A mixed-case extension such as "Mp4"
        // matches none of them and gets the generic icon.
        if (fileName.endsWith("mp4") || fileName.endsWith("MP4") || fileName.endsWith("rmvb") || fileName.endsWith("RMVB") ||
                fileName.endsWith("avi") || fileName.endsWith("AVI") || fileName.endsWith("3gp") || fileName.endsWith("3GP") ||
                fileName.endsWith("rm") || fileName.endsWith("RM") || fileName.endsWith("mkv") || fileName.endsWith("MKV") ||
                fileName.endsWith("flv") || fileName.endsWith("FLV") || fileName.endsWith("mov") || fileName.endsWith("MOV")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_video_icon);
        } else if (fileName.endsWith("mp3") || fileName.endsWith("MP3") || fileName.endsWith("wav") || fileName.endsWith("WAV") ||
                fileName.endsWith("aac") || fileName.endsWith("AAC") || fileName.endsWith("wma") || fileName.endsWith("WMA") ||
                fileName.endsWith("flac") || fileName.endsWith("FLAC") || fileName.endsWith("ogg") || fileName.endsWith("OGG") ||
                fileName.endsWith("amr") || fileName.endsWith("AMR")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_music_icon);
        } else if (fileName.endsWith("jpg") || fileName.endsWith("JPG") || fileName.endsWith("jpeg") || fileName.endsWith("JPEG") ||
                fileName.endsWith("gif") || fileName.endsWith("GIF") || fileName.endsWith("png") || fileName.endsWith("PNG") ||
                fileName.endsWith("bmp") || fileName.endsWith("BMP")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_picture_icon);
        } else if (fileName.endsWith("doc") || fileName.endsWith("DOC") || fileName.endsWith("docx") || fileName.endsWith("DOCX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_word_icon);
        } else if (fileName.endsWith("xls") || fileName.endsWith("XLS") || fileName.endsWith("xlsx") || fileName.endsWith("XLSX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_xls_icon);
        } else if (fileName.endsWith("ppt") || fileName.endsWith("PPT") || fileName.endsWith("pptx") || fileName.endsWith("PPTX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_ppt_icon);
        } else if (fileName.endsWith("pdf") || fileName.endsWith("PDF")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_pdf_icon);
        } else if (fileName.endsWith("zip") || fileName.endsWith("ZIP") || fileName.endsWith("7z") || fileName.endsWith("7Z") ||
                fileName.endsWith("rar") || fileName.endsWith("RAR")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_zip_icon);
        } else if (fileName.endsWith("txt") || fileName.endsWith("TXT")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_txt_icon);
        } else {
            holder.ivFolderType.setImageResource(R.mipmap.content_other_icon);
        }
        //已经下载
        holder.tvDownloadedSize.setText(CacheManageUtil.getFormatSize(task.getDownloadSize()));
        // A fixed separator between the downloaded size and the total size.
        holder.tvChar.setText(" / ");
        //文件大小
        holder.tvFileSize.setText(CacheManageUtil.getFormatSize(task.getFileSize()));
        //下载速度
        holder.tvSpeed.setText(task.getRate());
        //文件名字
        holder.tvFolderName.setText(task.getFileName() + "." + task.getFileExt());
        //是否勾选多选按钮
        holder.ivSelect.setSelected(task.isSelect());
        // Stays 0 when the file size is 0 or negative, so no division by zero produces Infinity or
        // NaN for the ring and the label.
        float percent = 0;
        //文件进度百分比
        if (task.getFileSize() > 0) {
            // The 100.0F factor forces float division. For example, 1 of 3 bytes gives 33.333…,
            // the cast below sets the ring to 33, and the "0.0" format shows "33.3%".
            percent = task.getDownloadSize() * 100.0F / task.getFileSize();
        }
        holder.pbPercent.setProgress((int) percent);
        // The status branches run after the speed text is set so they can override it for ready,
        // paused and connecting. Values other than these five show no status text.
        if (task.getStatus().equals("0")) {
            holder.tvStatus.setText("就绪");
            holder.tvSpeed.setText("");
        } else if (task.getStatus().equals("1")) {
            // Shows the same percent value that drives the ring, with one decimal place.
            holder.tvStatus.setText(new DecimalFormat("0.0").format(percent) + "%");
        } else if (task.getStatus().equals("2")) {
            holder.tvStatus.setText("开始");
            holder.tvSpeed.setText("已暂停");
        } else if (task.getStatus().equals("4")) {
            holder.tvStatus.setText(new DecimalFormat("0.0").format(percent) + "%");
            holder.tvSpeed.setText("正在连接");
        } else if (task.getStatus().equals("5")) {
            // The speed text set from getRate above is left in place here.
            holder.tvStatus.setText("异常");
        } else {
            holder.tvStatus.setText("");
        }
    }

    @Override
    public int getItemCount() {
        // The row count reads the shared list directly, so the list must be non-null from
        // construction on.
        return downloadTasks.size();
    }

    /**
     * Can be replaced at any time; handlers read the field at click time, so the newest listener
     * gets later events.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Caches the row's views once, so binding does no view lookups. Each field is found by the
     * layout id of the same name.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rlItem;
        public ImageView ivFolderType;
        public TextView tvFolderName, tvDownloadedSize, tvFileSize, tvChar, tvSpeed;
        public RelativeLayout rlProgress;
        public RoundProgressBar pbPercent;
        public TextView tvStatus;
        public RelativeLayout rlSelect;
        public ImageView ivSelect;

        public ViewHolder(View itemView) {
            super(itemView);
            rlItem = itemView.findViewById(R.id.rlItem);
            ivFolderType = itemView.findViewById(R.id.ivFolderType);
            tvFolderName = itemView.findViewById(R.id.tvFolderName);
            tvDownloadedSize = itemView.findViewById(R.id.tvDownloadedSize);
            tvFileSize = itemView.findViewById(R.id.tvFileSize);
            tvChar = itemView.findViewById(R.id.tvChar);
            tvSpeed = itemView.findViewById(R.id.tvSpeed);
            rlProgress = itemView.findViewById(R.id.rlProgress);
            pbPercent = itemView.findViewById(R.id.pbPercent);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            rlSelect = itemView.findViewById(R.id.rlSelect);
            ivSelect = itemView.findViewById(R.id.ivSelect);
        }
    }

    /**
     * Keeps a reference to the given list; changes the caller makes to it appear once rows are
     * rebound or notified.
     */
    public FileDownloadingAdapter(Context context, ArrayList<DownloadTask> downloadTasks) {
        this.downloadTasks = downloadTasks;
        this.context = context;
    }

    /**
     * onSelect fires after a task's select flag flips and all rows are rebound. onStartedOrPauseed
     * fires after a status toggle that passed the network checks.
     */
    public interface OnItemClickListener {
        void onSelect();

        void onStartedOrPauseed();
    }
}
