/*
 * Shows a shared folder's contents as a RecyclerView list and opens a preview when a file row is
 * tapped. onBindViewHolder draws each row, choosing a folder icon or a file-kind icon from the
 * name's suffix. The click handler set up in onCreateViewHolder sends folder taps to
 * OnItemClickListener and routes file taps by suffix and file_type. Video, audio, image and PDF
 * files go through getDownloadUrl, which posts the file id to the download endpoint and opens a
 * player, the ImagePreview viewer or a PDF screen with the returned path; other documents go
 * through getPreviewUrl. Image previews hand the images field to lookPhoto.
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

public class ShareResourceAdapter extends RecyclerView.Adapter<ShareResourceAdapter.ViewHolder> {
    /**
     * getDownloadUrl clears this list and adds the single returned path before calling lookPhoto,
     * which opens the viewer at index 0.
     */
    public ArrayList<String> images = new ArrayList<>();
    /**
     * Kept by reference, not copied, so the caller's list is the adapter's data and the caller
     * must notify the adapter after changing it. Rows whose type equals "folder" are folders;
     * every other entry is treated as a file.
     */
    private ArrayList<FileInfoEntity> fileInfoEntities;

    /**
     * Receives folder taps only; while it is null, folder taps do nothing.
     */
    private OnItemClickListener onItemClickListener;

    /**
     * Callback for opening a folder; file taps are handled inside the adapter instead.
     */
    public interface OnItemClickListener {
        void onFolderClick(FileInfoEntity fileInfoEntity);
    }

    public ShareResourceAdapter(ArrayList<FileInfoEntity> fileInfoEntities) {
        this.fileInfoEntities = fileInfoEntities;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_resource, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // The listener is set once per holder and reads the holder's current position at tap time,
        // so a recycled holder acts on whichever entity it shows now.
        holder.rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // RecyclerView.NO_POSITION (-1) comes back while the row is being removed or a
                // data change is not yet laid out; returning here avoids calling get(-1).
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                final FileInfoEntity fileInfoEntity = fileInfoEntities.get(position);
                if (fileInfoEntity.getType().equals("folder")) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onFolderClick(fileInfoEntity);
                    }
                } else {
                    // The suffix tests run on name + "." + file_ext, so name "clip" with file_ext
                    // "mkv" gives "clip.mkv", which matches the video check.
                    final String fileName = fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext();
                    // Checks run in a fixed order: video suffixes, then audio suffixes, then
                    // file_type "image", then file_type "document". The first match picks the type
                    // code passed to getDownloadUrl. Only the all-lower and all-upper forms of
                    // each suffix are listed.
                    if (fileName.endsWith("mp4") || fileName.endsWith("MP4") || fileName.endsWith("rmvb") || fileName.endsWith("RMVB") || fileName.endsWith("avi") || fileName.endsWith("AVI") || fileName.endsWith("3gp") || fileName.endsWith("3GP")
                            || fileName.endsWith("rm") || fileName.endsWith("RM") || fileName.endsWith("mkv") || fileName.endsWith("MKV") || fileName.endsWith("flv") || fileName.endsWith("FLV") || fileName.endsWith("mov") || fileName.endsWith("MOV")) {
                        // getNumber() is the id sent to the server; the type code chosen here
                        // decides which screen opens.
                        getDownloadUrl(v.getContext(), 0, fileInfoEntity.getNumber(), fileName);
                    } else if (fileName.endsWith("mp3") || fileName.endsWith("MP3") || fileName.endsWith("wav") || fileName.endsWith("WAV") || fileName.endsWith("aac") || fileName.endsWith("AAC") || fileName.endsWith("wma") || fileName.endsWith("WMA") || fileName.endsWith("flac") || fileName.endsWith("FLAC") || fileName.endsWith("ogg") || fileName.endsWith("OGG") || fileName.endsWith("amr") || fileName.endsWith("AMR")) {
                        getDownloadUrl(v.getContext(), 2, fileInfoEntity.getNumber(), fileName);
                    } else if (fileInfoEntity.getFile_type().equals("image")) {
                        getDownloadUrl(v.getContext(), 1, fileInfoEntity.getNumber(), fileName);
                    } else if (fileInfoEntity.getFile_type().equals("document")) {
                        // PDFs are downloaded and opened in the app; other documents ask the
                        // preview endpoint for a viewable page.
                        if (fileName.endsWith("pdf") || fileName.endsWith("PDF")) {
                            getDownloadUrl(v.getContext(), 3, fileInfoEntity.getNumber(), fileName);
                        } else {
                            getPreviewUrl(v.getContext(), fileInfoEntity.getNumber());
                        }
                    } else {
                        // Shows a "preview not supported" toast for any file that matched no
                        // branch.
                        ToastUtil.showShortToast(MyApplication.getInstance(), "不支持预览");
                    }
                    // Rewrites the row's size and name with the same text onBindViewHolder writes.
                    // getBytes must be a decimal number string, or Long.parseLong throws
                    // NumberFormatException.
                    holder.tvFileSize.setText(CacheManageUtil.getFormatSize(Long.parseLong(fileInfoEntity.getBytes())));
                    holder.tvFolderName.setText(fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Folders show the folder icon, an empty size and the bare name. The size is cleared
        // because the holder may be recycled from a file row.
        FileInfoEntity fileInfoEntity = fileInfoEntities.get(position);
        if (fileInfoEntity.getType().equals("folder")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_folder_icon);
            holder.tvFileSize.setText("");
            holder.tvFolderName.setText(fileInfoEntity.getName());
        } else {
            // The icon comes from the name suffix alone, checked top to bottom. For "report.docx"
            // the Word branch matches because "docx" is one of its suffixes, and a name that
            // matches no branch gets the generic icon.
            String fileName = fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext();
            if (fileName.endsWith("mp4") || fileName.endsWith("MP4") || fileName.endsWith("rmvb") || fileName.endsWith("RMVB") || fileName.endsWith("avi") || fileName.endsWith("AVI") || fileName.endsWith("3gp") || fileName.endsWith("3GP")
                    || fileName.endsWith("rm") || fileName.endsWith("RM") || fileName.endsWith("mkv") || fileName.endsWith("MKV") || fileName.endsWith("flv") || fileName.endsWith("FLV") || fileName.endsWith("mov") || fileName.endsWith("MOV")) {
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
            // Same parse rule as the click handler: a non-numeric bytes string throws here during
            // binding.
            holder.tvFileSize.setText(CacheManageUtil.getFormatSize(Long.parseLong(fileInfoEntity.getBytes())));
            holder.tvFolderName.setText(fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext());
        }
        // Set for folders and files alike, so every row shows its last update date.
        holder.tvCreateTime.setText(fileInfoEntity.getLast_update_date());
    }

    @Override
    public int getItemCount() {
        return fileInfoEntities.size();
    }

    /**
     * Finds the row views in item_share_resource once, so binding and the click handler reuse
     * them.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rlItem;
        public ImageView ivFolderType;
        public TextView tvFolderName;
        public TextView tvCreateTime;
        public TextView tvFileSize;

        public ViewHolder(View itemView) {
            super(itemView);
            rlItem = itemView.findViewById(R.id.rlItem);
            ivFolderType = itemView.findViewById(R.id.ivFolderType);
            tvFolderName = itemView.findViewById(R.id.tvFolderName);
            tvCreateTime = itemView.findViewById(R.id.tvCreateTime);
            tvFileSize = itemView.findViewById(R.id.tvFileSize);
        }
    }

    /**
     * Requests a download path for one file and opens it according to type. A type-0 request goes
     * ahead only when the name ends in mp4, avi, 3gp or mkv, in either listed case. For example,
     * "clip.flv" with type 0 fails the test and shows the not-supported toast, while every
     * non-zero type goes straight to the request.
     */
    private void getDownloadUrl(Context context, int type, String fileId, String fileName) {//type 0视频 1图片 2音频 3PDF
        if (fileName.endsWith("mp4") || fileName.endsWith("MP4") || fileName.endsWith("avi") || fileName.endsWith("AVI") || fileName.endsWith("3gp") || fileName.endsWith("3GP") || fileName.endsWith("mkv") || fileName.endsWith("MKV") || type != 0) {
            // The request body is a FileIdEntity whose files_list holds this one file id.
            FileIdEntity fileIdEntity = new FileIdEntity();
            fileIdEntity.getFiles_list().add(fileId);
            // Posts to Config.SERVER + "/api/v2/download"; only onSuccess is overridden here.
            new OkHttpRequest.Builder().url(Config.SERVER + "/api/v2/download").jsonContent(fileIdEntity)
                    .post(new BaseNetCallBack(context) {
                        @Override
                        public void onSuccess(Call call, String json) {
                            try {
                                // The response is read as a JSON object keyed by file id.
                                // getString throws JSONException when the id is missing, and that
                                // lands in the catch below.
                                JSONObject jsonObject = new JSONObject(json);
                                String filepath = jsonObject.getString(fileId);
                                // Types 0 and 2 start the same VideoPlayerActivity and differ only
                                // in the type extra they pass along.
                                if (type == 0) {
                                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                                    intent.putExtra("videoPath", filepath);
                                    intent.putExtra("fileName", fileName);
                                    intent.putExtra("type", type);
                                    context.startActivity(intent);
                                } else if (type == 1) {
                                    // Clearing first means the viewer, opened at index 0, shows
                                    // just the file that was tapped.
                                    images.clear();
                                    images.add(filepath);
                                    lookPhoto(context, 0);
                                } else if (type == 2) {
                                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                                    intent.putExtra("videoPath", filepath);
                                    intent.putExtra("fileName", fileName);
                                    intent.putExtra("type", type);
                                    context.startActivity(intent);
                                } else if (type == 3) {
                                    // The PDF screen receives the downloaded path under the "Url"
                                    // extra.
                                    Intent intent = new Intent(context, PDFPreviewActivity.class);
                                    intent.putExtra("Url", filepath);
                                    context.startActivity(intent);
                                }
                            } catch (Exception e) {
                                // A parse or launch failure here is logged and shown as a failed
                                // preview.
                                Log.e("getDownloadUrl", e.getMessage());
                                ToastUtil.showShortToast(context, "预览失败");
                            }
                        }
                    });
        } else {
            ToastUtil.showShortToast(MyApplication.getInstance(), "不支持预览");
        }
    }

    /**
     * Asks the preview endpoint about one non-PDF document by its number. When the response's
     * is_preview flag is true, it opens FilePreviewActivity with preview_path under "Url";
     * otherwise it shows a "this document cannot be previewed" toast. The response is mapped with
     * Gson, so its field names must match FilePreviewEntity.
     */
    private void getPreviewUrl(Context context, final String number) {
        String url = Config.SERVER + "/api/v2/preview/" + number;
        new OkHttpRequest.Builder().url(url)
                .get(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String json) {
                        FilePreviewEntity filePreviewEntity = new Gson().fromJson(json, FilePreviewEntity.class);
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
     * Starts the ImagePreview viewer on the images list at the given position with its download
     * button hidden. getDownloadUrl fills images just before calling this.
     */
    private void lookPhoto(Context context, int position) {
        ImagePreview.getInstance().setContext(context)
                .setIndex(position)
                .setImageList(images)
                .setShowDownButton(false)
                .start();
    }
}
