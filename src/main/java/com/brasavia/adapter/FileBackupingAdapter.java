/*
 * Binds a list of UploadTask objects to rows showing a type icon, uploaded and total sizes, a
 * round progress bar, a status text and a selection mark, and turns taps on those rows into
 * changes on the same task objects. onCreateViewHolder gives each holder two click handlers. One
 * toggles the task's select flag and redraws the whole list. The other switches the task between
 * status "3" and "0", but only when the network type is 1 and the task permits it. Both handlers
 * change only the shared list entries and then call the registered OnItemClickListener, and
 * onBindViewHolder reads those fields back when rows are redrawn.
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

import com.brasavia.MyApplication;
import com.brasavia.clouddisk.R;
import com.brasavia.entity.UploadTask;
import com.brasavia.ui.RoundProgressBar;
import com.brasavia.utils.CacheManageUtil;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.NetworkUtils;
import com.brasavia.utils.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FileBackupingAdapter extends RecyclerView.Adapter<FileBackupingAdapter.ViewHolder> {
    /**
     * Held by reference as passed in, so the owner and the click handlers work on the same
     * UploadTask objects; getItemCount treats a null list as empty.
     */
    private ArrayList<UploadTask> uploadTasks;
    /**
     * Optional; each handler checks it for null, so no callback fires until setOnItemClickListener
     * has been called.
     */
    private OnItemClickListener onItemClickListener;
    /**
     * Used only as the host for the dialog shown when the progress area is tapped on a network
     * type other than 1.
     */
    private Context context;

    /**
     * Both callbacks fire after the task has already been changed, and neither passes a position
     * or task, so the receiver has to read the list again to find what changed.
     */
    public interface OnItemClickListener {
        void onSelect();
        void onStartedOrPauseed();
    }

    /**
     * Looks up the row's child views once per inflated row so that each bind can set them
     * directly.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rlItem;
        public ImageView ivFolderType;
        public TextView tvFolderName;
        public TextView tvDownloadedSize;
        public TextView tvFileSize;
        public TextView tvChar;
        public TextView tvSpeed;
        public RelativeLayout rlProgress;
        public RoundProgressBar pbPercent;
        public TextView tvStatus;
        public RelativeLayout rlSelect;
        public ImageView ivSelect;

        public ViewHolder(View view) {
            super(view);
            rlItem = (RelativeLayout) view.findViewById(R.id.rlItem);
            ivFolderType = (ImageView) view.findViewById(R.id.ivFolderType);
            tvFolderName = (TextView) view.findViewById(R.id.tvFolderName);
            tvDownloadedSize = (TextView) view.findViewById(R.id.tvDownloadedSize);
            tvFileSize = (TextView) view.findViewById(R.id.tvFileSize);
            tvChar = (TextView) view.findViewById(R.id.tvChar);
            tvSpeed = (TextView) view.findViewById(R.id.tvSpeed);
            rlProgress = (RelativeLayout) view.findViewById(R.id.rlProgress);
            pbPercent = (RoundProgressBar)view.findViewById(R.id.pbPercent);
            tvStatus = (TextView)view.findViewById(R.id.tvStatus);
            rlSelect = (RelativeLayout)view.findViewById(R.id.rlSelect);
            ivSelect = (ImageView)view.findViewById(R.id.ivSelect);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_file_downloading, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        holder.rlSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured here, because the holder
                // is reused for other rows; the check skips NO_POSITION (-1) and indexes past a
                // list that has shrunk.
                int position = holder.getAdapterPosition();
                if (position < 0 || position >= uploadTasks.size()) {
                    return;
                }
                UploadTask uploadTask = uploadTasks.get(position);
                if (uploadTask.isSelect()) {
                    uploadTask.setSelect(false);
                } else {
                    uploadTask.setSelect(true);
                }
                // Redraws every row rather than only this one, so all visible selection marks
                // match the flags in the list.
                notifyDataSetChanged();
                if (onItemClickListener != null) {
                    onItemClickListener.onSelect();
                }
            }
        });
        holder.rlProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check comes before the position lookup, so on any type other than 1
                // the dialog is shown and no task is touched.
                if (NetworkUtils.getNetworkType(MyApplication.getInstance()) !=1){
                    DialogUtils.showDialog(context,"当前非WIFI网络，不可操作");
                    return;
                }
                int position = holder.getAdapterPosition();
                if (position < 0 || position >= uploadTasks.size()) {
                    return;
                }
                UploadTask uploadTask = uploadTasks.get(position);
                // A task in status "3" can always be switched; any other task can be switched only
                // when isEnablePause is true, otherwise a toast is shown and the status stays as
                // it was.
                if (!uploadTask.isEnablePause() && !uploadTask.getStatus().equals("3")){
                    ToastUtil.showShortToast(MyApplication.getInstance(),"不可操作");
                    return;
                }
                // "3" is paused: resume to "0", otherwise pause
                if (uploadTask.getStatus().equals("3")){
                    uploadTask.setStatus("0");
                }else {
                    uploadTask.setStatus("3");
                }
                // No notify call follows the status change, so this row keeps its old text until
                // the list is bound again.
                if (onItemClickListener != null) {
                    onItemClickListener.onStartedOrPauseed();
                }
            }
        });
        return holder;
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UploadTask uploadTask = uploadTasks.get(position);
        // Rows with a null or empty file name return before any view is set, so the holder's views
        // keep whatever they last showed.
        if(uploadTask.getFileName() == null || uploadTask.getFileName().equals("")){
            return;
        }
        String filename = uploadTask.getFileName();
        // Suffixes match only in all-lower or all-upper case, and the branches are tried in order:
        // "photo.JPG" gets the picture icon, while "clip.Mp4" falls through to the other icon.
        if (filename.endsWith("mp4")||filename.endsWith("MP4")||filename.endsWith("rmvb")||filename.endsWith("RMVB")||filename.endsWith("avi")
                ||filename.endsWith("AVI")||filename.endsWith("3gp")||filename.endsWith("3GP")||filename.endsWith("rm")||filename.endsWith("RM")
                ||filename.endsWith("mkv")||filename.endsWith("MKV")||filename.endsWith("flv")||filename.endsWith("FLV")
                ||filename.endsWith("mov")||filename.endsWith("MOV")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_video_icon);
        }else if (filename.endsWith("mp3")||filename.endsWith("MP3")||filename.endsWith("wav")||filename.endsWith("WAV")
                ||filename.endsWith("aac")||filename.endsWith("AAC")||filename.endsWith("wma")||filename.endsWith("WMA")
                ||filename.endsWith("flac")||filename.endsWith("FLAC")||filename.endsWith("ogg")||filename.endsWith("OGG")
                ||filename.endsWith("amr")||filename.endsWith("AMR")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_music_icon);
        }else if (filename.endsWith("jpg")||filename.endsWith("JPG")||filename.endsWith("jpeg")||filename.endsWith("JPEG")
                ||filename.endsWith("gif")||filename.endsWith("GIF")||filename.endsWith("png")||filename.endsWith("PNG")
                ||filename.endsWith("bmp")||filename.endsWith("BMP")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_picture_icon);
        }else if (filename.endsWith("doc")||filename.endsWith("DOC")||filename.endsWith("docx")||filename.endsWith("DOCX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_word_icon);
        }else if (filename.endsWith("xls")||filename.endsWith("XLS")||filename.endsWith("xlsx")||filename.endsWith("XLSX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_xls_icon);
        }else if (filename.endsWith("ppt")||filename.endsWith("PPT")||filename.endsWith("pptx")||filename.endsWith("PPTX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_ppt_icon);
        }else if (filename.endsWith("pdf")||filename.endsWith("PDF")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_pdf_icon);
        }else if (filename.endsWith("zip")||filename.endsWith("ZIP")||filename.endsWith("7z")||filename.endsWith("7Z")
                ||filename.endsWith("rar")||filename.endsWith("RAR")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_zip_icon);
        }else if (filename.endsWith("txt")||filename.endsWith("TXT")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_txt_icon);
        }else {
            holder.ivFolderType.setImageResource(R.mipmap.content_other_icon);
        }
        // Uploaded and total sizes are formatted separately and joined by the fixed " / " text
        // view between them.
        holder.tvDownloadedSize.setText(CacheManageUtil.getFormatSize(uploadTask.getUploadSize()));
        holder.tvChar.setText(" / ");
        holder.tvFileSize.setText(CacheManageUtil.getFormatSize(uploadTask.getFileSize()));
        // The rate set here is kept or overwritten below depending on the status.
        holder.tvSpeed.setText(uploadTask.getRate());
        holder.tvFolderName.setText(uploadTask.getFileName());
        holder.ivSelect.setSelected(uploadTask.isSelect());
        // Computed in float and truncated by the int cast: 512 of 2048 bytes gives 25.0 and a bar
        // of 25, while 99.9 shows as 99.
        float percent = uploadTask.getUploadSize() * 100.0f / uploadTask.getFileSize();
        holder.pbPercent.setProgress((int)percent);
        // A status outside 0, 1, 2, 3, 5, 6 and 7 shows no status text and keeps the rate in
        // tvSpeed.
        if(uploadTask.getStatus().equals("0")){
            holder.tvStatus.setText("就绪");
            holder.tvSpeed.setText("");
        }else if(uploadTask.getStatus().equals("1")){
            holder.tvStatus.setText("");
            holder.tvSpeed.setText("准备上传");
        }else if(uploadTask.getStatus().equals("2")){
            // Status "2" is the only branch that shows the percent as text, to one decimal place,
            // e.g. "25.0%", and it leaves the rate in tvSpeed.
            holder.tvStatus.setText(new DecimalFormat("0.0").format(percent)+"%");
        }else if(uploadTask.getStatus().equals("3")){
            holder.tvStatus.setText("开始");
            holder.tvSpeed.setText("已暂停");
            // Clears the stored rate on the task itself, not just the view, so later binds that
            // keep the rate show it empty until the rate is set again.
            uploadTask.setRate("");
        }else if(uploadTask.getStatus().equals("6")){
            holder.tvStatus.setText("");
            holder.tvSpeed.setText("正在获取上传地址");
        }else if(uploadTask.getStatus().equals("5")){
            // Statuses "5" and "7" show the same text and both leave the rate in tvSpeed.
            holder.tvStatus.setText("异常");
        }else if(uploadTask.getStatus().equals("7")){
            holder.tvStatus.setText("异常");
        }else {
            holder.tvStatus.setText("");
        }
    }

    @Override
    public int getItemCount() {
        if(uploadTasks == null){
            return 0;
        }else {
            return uploadTasks.size();
        }
    }

    /**
     * Stores the list and context as given; the adapter has no setter for the list, so the owner
     * must change this same list and notify the adapter.
     */
    public FileBackupingAdapter(Context context, ArrayList<UploadTask> uploadTasks) {
        this.uploadTasks = uploadTasks;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
