/*
 * Shows a folder's entries (subfolders and files) as RecyclerView rows, with an icon chosen from
 * the file extension, the formatted size, the update date, share and lock markers, and a selection
 * toggle. Tapping a row's select area flips that entry's select flag and reports the new total
 * selected count through OnItemClickListener. Tapping the row itself either hands a folder's
 * numbers to the listener or opens a file. To open a file, getDownloadUrl posts the file id and
 * launches a video/audio player, image viewer or PDF screen, while getPreviewUrl fetches a preview
 * path for other documents. The adapter reads and mutates the same list the caller passed in.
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
import com.brasavia.clouddisk.activity.PDFPreviewActivity;
import com.brasavia.clouddisk.activity.VideoPlayerActivity;
import com.brasavia.entity.FileIdEntity;
import com.brasavia.entity.FileInfoEntity;
import com.brasavia.entity.FilePreviewEntity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.utils.CacheManageUtil;
import com.brasavia.utils.ToastUtil;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONObject;

public class FolderContentAdapter extends RecyclerView.Adapter<FolderContentAdapter.ViewHolder> {

    /**
     * Holds the image URL list handed to ImagePreview by lookPhoto; getDownloadUrl replaces its
     * contents with exactly one URL before each image preview, so index 0 is always the opened
     * image.
     */
    public ArrayList<String> images = new ArrayList<>();

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_content, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // Listeners are attached once per holder here rather than in onBindViewHolder, so they
        // must look up the current row through getAdapterPosition at click time instead of
        // capturing a position.
        holder.rlSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns NO_POSITION (-1) while a layout change is pending,
                // and the list may have shrunk since binding, so both bounds are checked before
                // indexing.
                int position = holder.getAdapterPosition();
                if (position < 0 || position >= fileInfoEntities.size()) {
                    return;
                }
                FileInfoEntity fileInfoEntity = fileInfoEntities.get(position);
                if (fileInfoEntity.isSelect()) {
                    fileInfoEntity.setSelect(false);
                } else {
                    fileInfoEntity.setSelect(true);
                }
                // Redraws every row so the toggled entry's ivSelect picks up its new state in
                // onBindViewHolder.
                notifyDataSetChanged();
                if (null != onItemClickListener) {
                    // The total is recounted over the whole list on each toggle rather than
                    // tracked incrementally, so it stays correct even if the caller changes select
                    // flags directly; e.g. three entries with two already selected, toggling the
                    // third on reports 3.
                    int select_count = 0;
                    for (FileInfoEntity entity : fileInfoEntities) {
                        if (entity.isSelect()) {
                            select_count++;
                        }
                    }
                    onItemClickListener.onSelect(select_count);
                }
            }
        });
        // Opens the tapped entry: folders go back to the listener for navigation, files are routed
        // by extension or file_type to a network lookup that then starts a viewer.
        holder.rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position < 0 || position >= fileInfoEntities.size()) {
                    return;
                }
                FileInfoEntity fileInfoEntity = fileInfoEntities.get(position);
                if (null != onItemClickListener) {
                    // Fires for every valid tap, folder or file, before any routing or network
                    // request starts.
                    onItemClickListener.onItemClick();
                }
                // getType must be non-null here; any value other than "folder" is treated as a
                // file.
                if (fileInfoEntity.getType().equals("folder")) {
                    if (null != onItemClickListener) {
                        onItemClickListener.onFolderClick(fileInfoEntity.getParent_number(), fileInfoEntity.getNumber());
                    }
                } else {
                    // Extension tests run on the whole "name.ext" string and match only
                    // all-lowercase or all-uppercase suffixes, so "clip.Mp4" falls through to the
                    // later branches.
                    String fileName = fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext();
                    if (fileName.endsWith("mp4") || fileName.endsWith("MP4") || fileName.endsWith("rmvb") || fileName.endsWith("RMVB") || fileName.endsWith("avi") || fileName.endsWith("AVI") || fileName.endsWith("3gp") || fileName.endsWith("3GP") || fileName.endsWith("rm") || fileName.endsWith("RM") || fileName.endsWith("mkv") || fileName.endsWith("MKV") || fileName.endsWith("flv") || fileName.endsWith("FLV") || fileName.endsWith("mov") || fileName.endsWith("MOV")) {
                        getDownloadUrl(v.getContext(), 0, fileInfoEntity.getNumber(), fileName);
                    } else if (fileName.endsWith("mp3") || fileName.endsWith("MP3") || fileName.endsWith("wav") || fileName.endsWith("WAV") || fileName.endsWith("aac") || fileName.endsWith("AAC") || fileName.endsWith("wma") || fileName.endsWith("WMA") || fileName.endsWith("flac") || fileName.endsWith("FLAC") || fileName.endsWith("ogg") || fileName.endsWith("OGG") || fileName.endsWith("amr") || fileName.endsWith("AMR")) {
                        getDownloadUrl(v.getContext(), 2, fileInfoEntity.getNumber(), fileName);
                    } else if (fileInfoEntity.getFile_type().equals("image")) {
                        getDownloadUrl(v.getContext(), 1, fileInfoEntity.getNumber(), fileName);
                    } else if (fileInfoEntity.getFile_type().equals("document")) {
                        // Within documents only PDFs go through the download URL; every other
                        // document asks the server for a separate preview path.
                        if (fileName.endsWith("pdf") || fileName.endsWith("PDF")) {
                            getDownloadUrl(v.getContext(), 3, fileInfoEntity.getNumber(), fileName);
                        } else {
                            getPreviewUrl(v.getContext(), fileInfoEntity.getNumber());
                        }
                    } else {
                        ToastUtil.showShortToast(MyApplication.getInstance(), "不支持预览");
                    }
                    // Rewrites the tapped row's size and name with the same values
                    // onBindViewHolder derives; getBytes must parse as a decimal long or this
                    // throws NumberFormatException.
                    holder.tvFileSize.setText(CacheManageUtil.getFormatSize(Long.parseLong(fileInfoEntity.getBytes())));
                    holder.tvFolderName.setText(fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Every view is set on each bind because holders are recycled; each branch sets icon, name
        // and size, so values from a previously bound entry never remain.
        FileInfoEntity fileInfoEntity = fileInfoEntities.get(position);
        if (fileInfoEntity.getType().equals("folder")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_folder_icon);
            holder.tvFileSize.setText("");
            holder.tvFolderName.setText(fileInfoEntity.getName());
        } else {
            String fileName = fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext();
            // Icon choice uses the same suffix-matching rule as the click handler, checked in
            // order, so the first matching group wins and anything unmatched gets the generic
            // icon.
            if (fileName.endsWith("mp4") || fileName.endsWith("MP4") || fileName.endsWith("rmvb") || fileName.endsWith("RMVB") || fileName.endsWith("avi") || fileName.endsWith("AVI") || fileName.endsWith("3gp") || fileName.endsWith("3GP") || fileName.endsWith("rm") || fileName.endsWith("RM") || fileName.endsWith("mkv") || fileName.endsWith("MKV") || fileName.endsWith("flv") || fileName.endsWith("FLV") || fileName.endsWith("mov") || fileName.endsWith("MOV")) {
                holder.ivFolderType.setImageResource(R.mipmap.content_video_icon);
            } else if (fileName.endsWith("mp3") || fileName.endsWith("MP3") || fileName.endsWith("wav") || fileName.endsWith("WAV") || fileName.endsWith("aac") || fileName.endsWith("AAC") || fileName.endsWith("wma") || fileName.endsWith("WMA") || fileName.endsWith("flac") || fileName.endsWith("FLAC") || fileName.endsWith("ogg") || fileName.endsWith("OGG") || fileName.endsWith("amr") || fileName.endsWith("AMR")) {
                holder.ivFolderType.setImageResource(R.mipmap.content_music_icon);
            } else if (fileName.endsWith("jpg") || fileName.endsWith("JPG") || fileName.endsWith("jpeg") || fileName.endsWith("JPEG") || fileName.endsWith("gif") || fileName.endsWith("GIF") || fileName.endsWith("png") || fileName.endsWith("PNG") || fileName.endsWith("bmp") || fileName.endsWith("BMP")) {
                holder.ivFolderType.setImageResource(R.mipmap.content_picture_icon);
            } else if (fileName.endsWith("doc") || fileName.endsWith("DOC") || fileName.endsWith("docx") || fileName.endsWith("DOCX")) {
                holder.ivFolderType.setImageResource(R.mipmap.content_word_icon);
            } else if (fileName.endsWith("xls") || fileName.endsWith("XLS") || fileName.endsWith("xlsx") || fileName.endsWith("XLSX")) {
                holder.ivFolderType.setImageResource(R.mipmap.content_xls_icon);
            } else if (fileName.endsWith("ppt") || fileName.endsWith("PPT") || fileName.endsWith("pptx") || fileName.endsWith("PPTX")) {
                holder.ivFolderType.setImageResource(R.mipmap.content_ppt_icon);
            } else if (fileName.endsWith("pdf") || fileName.endsWith("PDF")) {
                holder.ivFolderType.setImageResource(R.mipmap.content_pdf_icon);
            } else if (fileName.endsWith("zip") || fileName.endsWith("ZIP") || fileName.endsWith("7z") || fileName.endsWith("7Z") || fileName.endsWith("rar") || fileName.endsWith("RAR")) {
                holder.ivFolderType.setImageResource(R.mipmap.content_zip_icon);
            } else if (fileName.endsWith("txt") || fileName.endsWith("TXT")) {
                holder.ivFolderType.setImageResource(R.mipmap.content_txt_icon);
            } else {
                holder.ivFolderType.setImageResource(R.mipmap.content_other_icon);
            }
            holder.tvFolderName.setText(fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext());
            holder.tvFileSize.setText(CacheManageUtil.getFormatSize(Long.parseLong(fileInfoEntity.getBytes())));
        }
        // Visibility is reset in both directions so a recycled row that showed a share marker
        // hides it for an unshared entry.
        if (fileInfoEntity.getShare_count() > 0) {
            holder.tvShare.setVisibility(View.VISIBLE);
        } else {
            holder.tvShare.setVisibility(View.GONE);
        }
        if (fileInfoEntity.isIs_lock()) {
            holder.ivLocked.setVisibility(View.VISIBLE);
        } else {
            holder.ivLocked.setVisibility(View.GONE);
        }
        holder.tvCreateTime.setText(fileInfoEntity.getLast_update_date());
        // Mirrors the entry's select flag, which the rlSelect listener toggles before calling
        // notifyDataSetChanged.
        holder.ivSelect.setSelected(fileInfoEntity.isSelect());
    }

    @Override
    public int getItemCount() {
        return fileInfoEntities.size();
    }

    /**
     * Caches the row's child views once per inflated layout so binding avoids repeated
     * findViewById calls.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rlItem;
        public ImageView ivFolderType;
        public TextView tvFolderName;
        public TextView tvCreateTime;
        public TextView tvFileSize;
        public TextView tvShare;
        public ImageView ivLocked;
        public RelativeLayout rlSelect;
        public ImageView ivSelect;

        public ViewHolder(View view) {
            super(view);
            rlItem = view.findViewById(R.id.rlItem);
            ivFolderType = view.findViewById(R.id.ivFolderType);
            tvFolderName = view.findViewById(R.id.tvFolderName);
            tvCreateTime = view.findViewById(R.id.tvCreateTime);
            tvFileSize = view.findViewById(R.id.tvFileSize);
            tvShare = view.findViewById(R.id.tvShare);
            ivLocked = view.findViewById(R.id.ivLocked);
            rlSelect = view.findViewById(R.id.rlSelect);
            ivSelect = view.findViewById(R.id.ivSelect);
        }
    }

    /**
     * Stored by reference, not copied: the click handlers set select flags on the caller's own
     * entries, and a caller that changes the list must notify the adapter itself.
     */
    private ArrayList<FileInfoEntity> fileInfoEntities;

    public FolderContentAdapter(ArrayList<FileInfoEntity> folders) {
        fileInfoEntities = folders;
    }

    /**
     * Optional; every use is null-checked, so without a listener selection still toggles visually
     * and files still open, but folder taps do nothing.
     */
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onSelect(int count);

        /**
         * Receives the tapped folder's parent_number and number, in that order, for the caller to
         * navigate.
         */
        void onFolderClick(String parent_number, String number);

        void onItemClick();
    }

    /**
     * Type codes follow the click handler's routing: 0 video, 1 image, 2 audio, 3 PDF. The file id
     * is posted as a one-element files_list, and the response is read as a JSON object keyed by
     * that id.
     */
    private void getDownloadUrl(Context context, int type, String fileId, String fileName) {
        // Only type 0 is filtered again, with a narrower set of video suffixes than the router
        // uses; e.g. "clip.mov" is routed as type 0 but stops here with a toast and no request,
        // while "clip.mp4" continues.
        if (!(fileName.endsWith("mp4") || fileName.endsWith("MP4") || fileName.endsWith("avi") || fileName.endsWith("AVI") || fileName.endsWith("3gp") || fileName.endsWith("3GP") || fileName.endsWith("mkv") || fileName.endsWith("MKV")) && type == 0) {
            ToastUtil.showShortToast(MyApplication.getInstance(), "不支持预览");
            return;
        }
        FileIdEntity fileIdEntity = new FileIdEntity();
        fileIdEntity.getFiles_list().add(fileId);
        new OkHttpRequest.Builder()
                .url(Config.SERVER + "/api/v2/download")
                .jsonContent(fileIdEntity)
                .post(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws JSONException if the id key is absent. The catch
                            // logs it and tells the user the preview failed.
                            String url = jsonObject.getString(fileId);
                            // Types 0 and 2 both open VideoPlayerActivity, which receives the type
                            // extra so it can tell video from audio.
                            if (type == 0) {
                                Intent intent = new Intent(context, VideoPlayerActivity.class);
                                intent.putExtra("videoPath", url);
                                intent.putExtra("fileName", fileName);
                                intent.putExtra("type", type);
                                context.startActivity(intent);
                            } else if (type == 1) {
                                // The list is cleared first so an earlier preview's URL is not
                                // shown alongside the new one.
                                images.clear();
                                images.add(url);
                                lookPhoto(context, 0);
                            } else if (type == 2) {
                                Intent intent = new Intent(context, VideoPlayerActivity.class);
                                intent.putExtra("videoPath", url);
                                intent.putExtra("fileName", fileName);
                                intent.putExtra("type", type);
                                context.startActivity(intent);
                            } else if (type == 3) {
                                Intent intent = new Intent(context, PDFPreviewActivity.class);
                                intent.putExtra("Url", url);
                                context.startActivity(intent);
                            }
                        } catch (Exception e) {
                            // Any failure from parsing, a missing key or starting an activity
                            // lands here, and the request produces no screen.
                            Log.e("getDownloadUrl", e.getMessage());
                            ToastUtil.showShortToast(context, "预览失败");
                        }
                    }
                });
    }

    /**
     * Fetches a server-side preview for non-PDF documents; the response is parsed with Gson into
     * FilePreviewEntity, and is_preview decides between opening FilePreviewActivity and showing a
     * toast.
     */
    private void getPreviewUrl(Context context, String fileId) {
        String url = Config.SERVER + "/api/v2/preview/" + fileId;
        new OkHttpRequest.Builder()
                .url(url)
                .get(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        FilePreviewEntity filePreviewEntity = new Gson().fromJson(response, FilePreviewEntity.class);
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
     * Opens ImagePreview over the shared images list starting at position, with its download
     * button hidden.
     */
    private void lookPhoto(Context context, int position) {
        ImagePreview.getInstance()
                .setContext(context)
                // 正在加载的图片索引
                .setIndex(position)
                // 图片
                .setImageList(images)
                .setShowDownButton(false)
                .start();
    }
}
