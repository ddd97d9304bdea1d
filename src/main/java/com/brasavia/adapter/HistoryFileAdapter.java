/*
 * Shows a list of history entries, folders and files, in a RecyclerView, with an icon picked from
 * the file extension plus the size, the date and a select tick. Tapping the tick flips that
 * entry's select flag, counts the ticked entries across the whole list, reports the total through
 * the listener and redraws every row. Tapping a file row asks the server for something to open,
 * based on the file type. Video, music and image files get a download URL through a POST, then
 * open the player or the image viewer. Documents get a preview URL through a GET, then open a
 * preview screen. The entity list is the caller's own, so the selection flags written here are
 * visible to the caller.
 */
package com.brasavia.adapter;

import com.brasavia.Config;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cc.shinichi.library.ImagePreview;

import com.google.gson.Gson;
import com.brasavia.MyApplication;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.activity.FilePreviewActivity;
import com.brasavia.clouddisk.activity.VideoPlayerActivity;
import com.brasavia.entity.FileIdEntity;
import com.brasavia.entity.FilePreviewEntity;
import com.brasavia.entity.HistoryFileEntity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.utils.CacheManageUtil;
import com.brasavia.utils.ToastUtil;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONObject;

public class HistoryFileAdapter extends RecyclerView.Adapter<HistoryFileAdapter.ViewHolder> {

    /**
     * Optional. With no listener set, tick taps still toggle the flag and redraw, but nothing is
     * reported.
     */
    private OnItemClickListener onItemClickListener;

    /**
     * Assigned by reference in the constructor, not copied. setSelect calls change the caller's
     * entities directly.
     */
    private ArrayList<HistoryFileEntity> historyFileEntities;

    /**
     * Image URLs handed to the image viewer. Each image tap clears it and adds the one fetched
     * URL, so lookPhoto is always called with index 0.
     */
    public ArrayList<String> images = new ArrayList<>();

    @NonNull
    @Override
    public HistoryFileAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Listeners are attached once per inflated row, not in onBindViewHolder. They read the
        // row's current position from the holder at click time, so a recycled holder acts on
        // whatever entry it now shows.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_content, parent, false);
        HistoryFileAdapter.ViewHolder holder = new HistoryFileAdapter.ViewHolder(view);

        holder.rlSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION occurs while a row is being removed or before a pending data change
                // is laid out. The tap is dropped instead of calling get(-1).
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                HistoryFileEntity historyFileEntity = historyFileEntities.get(position);
                if (historyFileEntity.isSelect()) {
                    historyFileEntity.setSelect(false);
                } else {
                    historyFileEntity.setSelect(true);
                }
                if (onItemClickListener != null) {
                    // The count covers the whole list, not only the visible rows. For example,
                    // with two entries already ticked, ticking a third gives onSelect(3), and
                    // unticking one afterwards gives onSelect(2).
                    int count = 0;
                    for (HistoryFileEntity historyFile : historyFileEntities) {
                        if (historyFile.isSelect()) {
                            count++;
                        }
                    }
                    onItemClickListener.onSelect(count);
                }
                // Rebinds every row so ivSelect shows the new flag. This runs even when no
                // listener is set.
                notifyDataSetChanged();
            }
        });
        holder.rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                HistoryFileEntity historyFileEntity = historyFileEntities.get(position);
                // Only entries whose type is exactly "file" respond, so taps on folders do
                // nothing. getType and getFile_type must not be null.
                if (historyFileEntity.getType().equals("file")) {
                    if (historyFileEntity.getFile_type().equals("video")) {
                        String videoName = historyFileEntity.getName() + "." + historyFileEntity.getFile_ext();
                        // The int decides what happens once the URL arrives: 0 opens the player, 1
                        // opens the image viewer, and 2 opens the player with type 2 for music
                        // entries.
                        getDownloadUrl(v.getContext(),0,historyFileEntity.getNumber(), videoName);
                    } else if (historyFileEntity.getFile_type().equals("music")) {
                        String musicName = historyFileEntity.getName() + "." + historyFileEntity.getFile_ext();
                        getDownloadUrl(v.getContext(),2,historyFileEntity.getNumber(), musicName);
                    } else if ((historyFileEntity.getFile_type().equals("image"))) {
                        String imageName = historyFileEntity.getName() + "." + historyFileEntity.getFile_ext();
                        getDownloadUrl(v.getContext(),1,historyFileEntity.getNumber(), imageName);
                    } else if ((historyFileEntity.getFile_type().equals("document"))) {
                        // Documents skip the download endpoint and ask for a preview page by file
                        // number instead.
                        getPreviewUrl(v.getContext(), historyFileEntity.getNumber());
                    } else {
                        ToastUtil.showShortToast(MyApplication.getInstance(), "不支持预览");
                    }
                    // Rewrites the tapped row's size and name from the entity, which is the same
                    // text onBindViewHolder sets. getBytes must parse as a long, or Long.parseLong
                    // throws NumberFormatException.
                    holder.tvFileSize.setText(CacheManageUtil.getFormatSize(Long.parseLong(historyFileEntity.getBytes())));
                    holder.tvFolderName.setText(historyFileEntity.getName() + "." + historyFileEntity.getFile_ext());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryFileAdapter.ViewHolder holder, int position) {
        // Rows with a null or empty name show only their tick. getType must not be null.
        HistoryFileEntity historyFileEntity = historyFileEntities.get(position);
        if (historyFileEntity.getName() != null && !historyFileEntity.getName().equals("")) {
            // Any type other than "folder" is drawn as a file, including types that the tap
            // handler ignores.
            if (historyFileEntity.getType().equals("folder")) {
                holder.ivFolderType.setImageResource(R.mipmap.content_folder_icon);
                holder.tvFileSize.setText("");
                holder.tvFolderName.setText(historyFileEntity.getName());
            } else {
                // The icon comes from the end of name plus extension and only matches all-lower or
                // all-upper spellings. For example, "clip.mp4" gets the video icon, while
                // "clip.Mp4" falls through to the other icon. The groups are tested in order, and
                // the first suffix that matches wins.
                String fileName = historyFileEntity.getName() + "." + historyFileEntity.getFile_ext();
                //视频
                if (fileName.endsWith("mp4") || fileName.endsWith("MP4") || fileName.endsWith("rmvb") || fileName.endsWith("RMVB") || fileName.endsWith("avi") || fileName.endsWith("AVI") || fileName.endsWith("3gp") || fileName.endsWith("3GP") ||
                        fileName.endsWith("rm") || fileName.endsWith("RM") || fileName.endsWith("mkv") || fileName.endsWith("MKV") || fileName.endsWith("flv") || fileName.endsWith("FLV") || fileName.endsWith("mov") || fileName.endsWith("MOV")) {
                    holder.ivFolderType.setImageResource(R.mipmap.content_video_icon);
                }
                //音频
                else if (fileName.endsWith("mp3") || fileName.endsWith("MP3") || fileName.endsWith("wav") || fileName.endsWith("WAV") || fileName.endsWith("aac") || fileName.endsWith("AAC") || fileName.endsWith("wma") || fileName.endsWith("WMA") ||
                        fileName.endsWith("flac") || fileName.endsWith("FLAC") || fileName.endsWith("ogg") || fileName.endsWith("OGG") || fileName.endsWith("amr") || fileName.endsWith("AMR")) {
                    holder.ivFolderType.setImageResource(R.mipmap.content_music_icon);
                }

                //图片
                else if (fileName.endsWith("jpg") || fileName.endsWith("JPG") || fileName.endsWith("jpeg") || fileName.endsWith("JPEG") || fileName.endsWith("gif") || fileName.endsWith("GIF") || fileName.endsWith("png") || fileName.endsWith("PNG") ||
                        fileName.endsWith("bmp") || fileName.endsWith("BMP")) {
                    holder.ivFolderType.setImageResource(R.mipmap.content_picture_icon);
                }

                //文档
                else if (fileName.endsWith("doc") || fileName.endsWith("DOC") || fileName.endsWith("docx") || fileName.endsWith("DOCX")) {
                    holder.ivFolderType.setImageResource(R.mipmap.content_word_icon);
                } else if (fileName.endsWith("xls") || fileName.endsWith("XLS") || fileName.endsWith("xlsx") || fileName.endsWith("XLSX")) {
                    holder.ivFolderType.setImageResource(R.mipmap.content_xls_icon);
                } else if (fileName.endsWith("ppt") || fileName.endsWith("PPT") || fileName.endsWith("pptx") || fileName.endsWith("PPTX")) {
                    holder.ivFolderType.setImageResource(R.mipmap.content_ppt_icon);
                } else if (fileName.endsWith("pdf") || fileName.endsWith("PDF")) {
                    holder.ivFolderType.setImageResource(R.mipmap.content_pdf_icon);
                }

                //压缩包
                else if (fileName.endsWith("zip") || fileName.endsWith("ZIP") || fileName.endsWith("7z") || fileName.endsWith("7Z") || fileName.endsWith("rar") || fileName.endsWith("RAR")) {
                    holder.ivFolderType.setImageResource(R.mipmap.content_zip_icon);
                }

                //文本
                else if (fileName.endsWith("txt") || fileName.endsWith("TXT")) {
                    holder.ivFolderType.setImageResource(R.mipmap.content_txt_icon);
                } else {
                    holder.ivFolderType.setImageResource(R.mipmap.content_other_icon);
                }
                // Folders show an empty size. Files show getBytes formatted by CacheManageUtil, so
                // getBytes must hold a decimal long here too.
                holder.tvFileSize.setText(CacheManageUtil.getFormatSize(Long.parseLong(historyFileEntity.getBytes())));
                holder.tvFolderName.setText(historyFileEntity.getName() + "." + historyFileEntity.getFile_ext());
            }

            holder.tvCreateTime.setText(historyFileEntity.getLast_update_date());
            holder.ivSelect.setSelected(historyFileEntity.isSelect());
        } else {
            // Cleared because a recycled holder may still carry an earlier row's icon and text.
            holder.ivFolderType.setImageDrawable(null);
            holder.tvFolderName.setText("");
            holder.tvFileSize.setText("");
            holder.tvCreateTime.setText("");
            holder.ivSelect.setSelected(historyFileEntity.isSelect());
        }
    }


    @Override
    public int getItemCount() {
        // There is no null check, so the list given to the constructor must not be null.
        return historyFileEntities.size();
    }

    /**
     * Looks up each child view once per inflated row, so binding and click handling reuse the same
     * references.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rlItem;
        public ImageView ivFolderType;
        public TextView tvFolderName;
        public TextView tvCreateTime;
        public TextView tvFileSize;
        public RelativeLayout rlSelect;
        public ImageView ivSelect;

        public ViewHolder(View view) {
            super(view);
            rlItem = view.findViewById(R.id.rlItem);
            ivFolderType = view.findViewById(R.id.ivFolderType);
            tvFolderName = view.findViewById(R.id.tvFolderName);
            tvCreateTime = view.findViewById(R.id.tvCreateTime);
            tvFileSize = view.findViewById(R.id.tvFileSize);
            rlSelect = view.findViewById(R.id.rlSelect);
            ivSelect = view.findViewById(R.id.ivSelect);
        }
    }

    /**
     * Callers that later change this list must call a notify method so the rows and the click
     * positions stay in step.
     */
    public HistoryFileAdapter(ArrayList<HistoryFileEntity> historyFileEntities) {
        this.historyFileEntities = historyFileEntities;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * onSelect receives the total number of ticked entries after each tick tap, not the change.
     */
    public interface OnItemClickListener {
        void onSelect(int count);
    }

    /**
     * Sends the single file id inside the FileIdEntity files list as JSON. The reply is read as a
     * JSON object whose value under that same id is the download URL.
     */
    private void getDownloadUrl(Context context, int type, String fileId, String fileName) {
        FileIdEntity fileIdEntity = new FileIdEntity();
        fileIdEntity.getFiles_list().add(fileId);
        String url = Config.SERVER + "/api/v2/download";
        new OkHttpRequest.Builder()
                .url(url)
                .jsonContent(fileIdEntity)
                .post(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            JSONObject jsonObjectData = new JSONObject(response);
                            String downloadUrl = jsonObjectData.getString(fileId);
                            // Types 0 and 2 both open VideoPlayerActivity and differ only in the
                            // type extra. Any other type value leaves the URL unused.
                            if (type == 0) {
                                Intent intent = new Intent(context, VideoPlayerActivity.class);
                                intent.putExtra("videoPath", downloadUrl);
                                intent.putExtra("fileName", fileName);
                                intent.putExtra("type", type);
                                context.startActivity(intent);
                            } else if (type == 1) {
                                // Replaces the list instead of appending, so the viewer shows only
                                // this one image.
                                images.clear();
                                images.add(downloadUrl);
                                lookPhoto(context, 0);
                            } else if (type == 2) {
                                Intent intent = new Intent(context, VideoPlayerActivity.class);
                                intent.putExtra("videoPath", downloadUrl);
                                intent.putExtra("fileName", fileName);
                                intent.putExtra("type", type);
                                context.startActivity(intent);
                            }
                        } catch (Exception e) {
                            // A missing key or malformed JSON is logged, and the user is told the
                            // preview failed.
                            Log.e("getDownloadUrl", e.getMessage());
                            ToastUtil.showShortToast(context, "预览失败");
                        }
                    }
                });
    }

    /**
     * The file number goes in the path and type=view is sent as a request parameter. Gson maps the
     * reply onto FilePreviewEntity.
     */
    private void getPreviewUrl(Context context, String fileNumber) {
        String url = Config.SERVER + "/api/v2/preview/" + fileNumber;
        new OkHttpRequest.Builder()
                .url(url)
                .addRequestParams("type", "view")
                .get(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        Gson gson = new Gson();
                        FilePreviewEntity filePreviewEntity = gson.fromJson(response, FilePreviewEntity.class);
                        // When is_preview is false, a toast is shown instead of opening the
                        // preview screen.
                        if (filePreviewEntity.isIs_preview()) {
                            Intent intent = new Intent(context, FilePreviewActivity.class);
                            intent.putExtra("Url", filePreviewEntity.getPreview_path());
                            context.startActivity(intent);
                        } else {
                            ToastUtil.showShortToast(context, "该文档不可预览");
                        }
                    }
                });
    }

    /**
     * Opens the image viewer on the shared images list at the given index, with its download
     * button hidden.
     */
    private void lookPhoto(Context context, int index) {
        ImagePreview.getInstance()
                .setContext(context)
                .setIndex(index)
                .setImageList(images)
                .setShowDownButton(false)
                .start();
    }
}
