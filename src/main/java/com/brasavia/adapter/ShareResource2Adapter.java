/*
 * Shows the entries of one share in a RecyclerView list and opens a tapped file for viewing. Rows
 * come from a list of FileInfoEntity that the adapter keeps by reference. onBindViewHolder picks
 * each row's icon from the file name's extension. Click listeners set up once in
 * onCreateViewHolder toggle selection, hand folders to the OnItemClickListener, or start a
 * preview. Previews make one of two server calls, both carrying the share number given to the
 * constructor: getDownloadUrl fetches a direct URL and opens a player or viewer, while
 * getPreviewUrl asks whether a non-PDF document has a preview page.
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
import com.brasavia.entity.FileInfoEntity;
import com.brasavia.entity.FilePreviewEntity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.utils.CacheManageUtil;
import com.brasavia.utils.ToastUtil;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONObject;

public class ShareResource2Adapter extends RecyclerView.Adapter<ShareResource2Adapter.ViewHolder> {
    /**
     * Kept by reference, not copied, so selection toggles change the caller's own entities, and
     * any later change to the list only shows after a notify call.
     */
    private ArrayList<FileInfoEntity> fileInfoEntities;
    //创建一个接口用于实现点击事件
    private OnItemClickListener onItemClickListener;
    /**
     * Identifies the share; every download and preview request sends it as share_number.
     */
    private String shareNumber;

    /**
     * getDownloadUrl fills this with one URL just before lookPhoto reads it, so the image viewer
     * opens a single picture.
     */
    public ArrayList<String> images = new ArrayList<>();

    /**
     * Asks the server for a direct URL of one shared file and opens it by type. Types 0 (video)
     * and 2 (audio) both start VideoPlayerActivity, which gets the type to tell them apart; 1
     * opens the image viewer and 3 the PDF viewer. Any other type does nothing once the reply
     * arrives, and fileName is used only for the extension check and as an extra.
     */
    private void getDownloadUrl(Context context, int type, String fileId, String fileName) {
        //视频只支持部分格式预览
        if (fileName.endsWith("mp4")||fileName.endsWith("MP4")||fileName.endsWith("avi")||fileName.endsWith("AVI")
                ||fileName.endsWith("3gp")||fileName.endsWith("3GP")||fileName.endsWith("mkv")||fileName.endsWith("MKV")||type!=0) {
        }else{
            ToastUtil.showShortToast(MyApplication.getInstance(),"不支持预览");
            return;
        }
        ShareDownloadParams shareDownloadParams = new ShareDownloadParams();
        shareDownloadParams.setShare_number(shareNumber);
        // Only one id goes into the list, so the reply is read back under that same id below.
        shareDownloadParams.getShare_resources_list().add(fileId);
        new OkHttpRequest.Builder().url(Config.SERVER + "/api/v2/share/download")
                .jsonContent(shareDownloadParams)
                .post(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String resp) {
                        try {
                            JSONObject jsonObject = new JSONObject(resp);
                            // getString throws if the reply has no key equal to fileId. The catch
                            // below then logs it and tells the user the preview failed.
                            String url = jsonObject.getString(fileId);
                            if (type == 0) { //视频
                                Intent intent = new Intent(context, VideoPlayerActivity.class);
                                intent.putExtra("videoPath", url);
                                intent.putExtra("fileName", fileName);
                                intent.putExtra("type", type);
                                context.startActivity(intent);
                            } else if (type == 1) { //图片
                                // Replaces any earlier URL, so lookPhoto shows only this picture
                                // at index 0.
                                images.clear();
                                images.add(url);
                                lookPhoto(context, 0);
                            } else if (type == 2) { //音频
                                Intent intent = new Intent(context, VideoPlayerActivity.class);
                                intent.putExtra("videoPath", url);
                                intent.putExtra("fileName", fileName);
                                intent.putExtra("type", type);
                                context.startActivity(intent);
                            } else if (type == 3) { //pdf
                                Intent intent = new Intent(context, PDFPreviewActivity.class);
                                intent.putExtra("Url", url);
                                context.startActivity(intent);
                            }
                        } catch (Exception e) {
                            // Besides the missing-key case, this also catches a reply that is not
                            // JSON and any error from starting the activity; all of them end in
                            // the same toast.
                            Log.e("getDownloadUrl", e.getMessage());
                            ToastUtil.showShortToast(context, "预览失败");
                        }
                    }
                });
    }

    /**
     * Used for documents that are not PDF, where the server decides whether a preview page exists.
     * When is_preview is true, FilePreviewActivity opens on preview_path; otherwise the user gets
     * a not-previewable toast.
     */
    private void getPreviewUrl(Context context, String fileId) {
        SharePreviewParams sharePreviewParams = new SharePreviewParams();
        sharePreviewParams.setShare_number(shareNumber);
        sharePreviewParams.setShare_resource_number(fileId);
        new OkHttpRequest.Builder().url(Config.SERVER + "/api/v2/share/preview")
                .jsonContent(sharePreviewParams)
                .post(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String s) {
                        FilePreviewEntity filePreviewEntity = new Gson().fromJson(s, FilePreviewEntity.class);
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
     * Body object for the preview request, built in getPreviewUrl; its constraint starts as a
     * fresh Constraint with no password set.
     */
    private class SharePreviewParams {
        private String share_number;
        private Constraint share_constraint = new Constraint();
        private String share_resource_number;

        public String getShare_number() {
            return share_number;
        }

        public void setShare_number(String share_number) {
            this.share_number = share_number;
        }

        public Constraint getShare_constraint() {
            return share_constraint;
        }

        public void setShare_constraint(Constraint share_constraint) {
            this.share_constraint = share_constraint;
        }

        public String getShare_resource_number() {
            return share_resource_number;
        }

        public void setShare_resource_number(String share_resource_number) {
            this.share_resource_number = share_resource_number;
        }
    }

    /**
     * 查看像册
     *
     * @param context 上下文
     * @param index   默认选中那一张
     */
    private void lookPhoto(Context context, int index) {
        // The only caller passes 0 right after putting one URL into images, so the index points at
        // that URL.
        ImagePreview.getInstance()
                .setContext(context)
                // 从第几张开始播放
                .setIndex(index)
                // 图片的地址集合
                .setImageList(images)
                // 不显示下载按钮
                .setShowDownButton(false)
                // 开启预览
                .start();
    }

    /**
     * 打开文件
     */
    public void openFile(Context context, FileInfoEntity fileInfoEntity) {
        // Dispatches on the server's file_type alone, unlike the row click, which checks the
        // extension first. Folders and any other file_type do nothing here.
        if (fileInfoEntity.getFile_type().equals("video")) { //视频
            String name = fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext();
            getDownloadUrl(context, 0, fileInfoEntity.getNumber(), name);
        } else if (fileInfoEntity.getFile_type().equals("music")) { //音频
            String name = fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext();
            getDownloadUrl(context, 2, fileInfoEntity.getNumber(), name);
        } else if (fileInfoEntity.getFile_type().equals("image")) { //图片
            String name = fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext();
            getDownloadUrl(context, 1, fileInfoEntity.getNumber(), name);
        } else if (fileInfoEntity.getFile_type().equals("document")) { //文档文件
            String name = fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext();
            // Only two spellings of the tail are checked. For example, report.PDF goes to
            // getDownloadUrl as type 3, while report.Pdf and report.docx go to the preview
            // request.
            if (name.endsWith("pdf") || name.endsWith("PDF")) { //pdf
                getDownloadUrl(context, 3, fileInfoEntity.getNumber(), name);
            } else {
                getPreviewUrl(context, fileInfoEntity.getNumber());
            }
        }
    }

    //设置点击监听
    public void setOnItemClickListener(ShareResource2Adapter.OnItemClickListener listener) {
        // The listener is optional; every call site checks it for null, so without one, selection
        // still toggles and folder taps do nothing.
        onItemClickListener = listener;
    }

    //点击接口
    public interface OnItemClickListener {
        /**
         * Receives the number of selected entries in the whole list after each toggle.
         */
        void onSelect(int count);

        void onItemClick();

        /**
         * Called with the tapped entry when its type is folder; the listener decides how to
         * navigate.
         */
        void onFolderClick(FileInfoEntity fileInfoEntity);
    }

    /**
     * Neither argument is copied; list contents are read at bind time and again at click time.
     */
    public ShareResource2Adapter(ArrayList<FileInfoEntity> fileInfoEntities, String shareNumber) {
        this.fileInfoEntities = fileInfoEntities;
        this.shareNumber = shareNumber;
    }

    /**
     * Looks up each child view once per inflated row, so binding only has to set values.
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

    @NonNull
    @Override
    public ShareResource2Adapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 实例化viewholder
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_content, parent, false);
        // Listeners are attached once per holder here, not in onBindViewHolder. Each one reads the
        // holder's current position at click time, so a recycled row acts on the entry it now
        // shows.
        final ShareResource2Adapter.ViewHolder holder = new ShareResource2Adapter.ViewHolder(view);
        holder.rlSelect.setOnClickListener(new View.OnClickListener() {//item里面控件的事件
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION is returned while a row is being removed or before layout catches
                // up, and reading the list at that index would throw.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                FileInfoEntity fileInfoEntity = fileInfoEntities.get(position);
                if (fileInfoEntity.isSelect()) {
                    fileInfoEntity.setSelect(false);
                } else {
                    fileInfoEntity.setSelect(true);
                }
                if (onItemClickListener != null) {
                    // Counts across the full list, not just the visible rows. For example, with 3
                    // entries selected, tapping an unselected row reports 4.
                    int count = 0;
                    for (FileInfoEntity f : fileInfoEntities) {
                        if (f.isSelect()) {
                            count++;
                        }
                    }
                    onItemClickListener.onSelect(count);
                }
                // Redraws every row so that onBindViewHolder applies the new isSelect state to
                // ivSelect.
                notifyDataSetChanged();
            }
        });
        holder.rlItem.setOnClickListener(new View.OnClickListener() {//item里面控件的事件
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                FileInfoEntity fileInfoEntity = fileInfoEntities.get(position);
                // Only entries whose type is exactly folder go to the listener; everything else is
                // treated as a file.
                if (fileInfoEntity.getType().equals("folder")) { //文件夹
                    if (onItemClickListener != null) {//事件不为空的时候调用onFolderClick方法
                        onItemClickListener.onFolderClick(fileInfoEntity);
                    }
                } else { //其他类型的文件
                    String name = fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext();
                    // These video and audio suffix lists match the ones in onBindViewHolder, so a
                    // row's icon and its click behaviour agree for these types. Images and
                    // documents are then told apart by file_type rather than by extension.
                    if (name.endsWith("mp4") || name.endsWith("MP4") || name.endsWith("rmvb") || name.endsWith("RMVB") ||
                            name.endsWith("avi") || name.endsWith("AVI") || name.endsWith("3gp") || name.endsWith("3GP") ||
                            name.endsWith("rm") || name.endsWith("RM") || name.endsWith("mkv") || name.endsWith("MKV") ||
                            name.endsWith("flv") || name.endsWith("FLV") || name.endsWith("mov") || name.endsWith("MOV")) {
                        //视频文件
                        getDownloadUrl(v.getContext(), 0, fileInfoEntity.getNumber(), name);
                    } else if (name.endsWith("mp3") || name.endsWith("MP3") || name.endsWith("wav") || name.endsWith("WAV") ||
                            name.endsWith("aac") || name.endsWith("AAC") || name.endsWith("wma") || name.endsWith("WMA") ||
                            name.endsWith("flac") || name.endsWith("FLAC") || name.endsWith("ogg") || name.endsWith("OGG") ||
                            name.endsWith("amr") || name.endsWith("AMR")) {
                        //音频文件
                        getDownloadUrl(v.getContext(), 2, fileInfoEntity.getNumber(), name);
                    } else { //其他文件
                        // Reached when the suffix is neither video nor audio. For example,
                        // photo.jpg with file_type image becomes type 1, while an archive whose
                        // file_type is neither image nor document gets the toast.
                        if (fileInfoEntity.getFile_type().equals("image")) {
                            getDownloadUrl(v.getContext(), 1, fileInfoEntity.getNumber(), name);
                        } else if (fileInfoEntity.getFile_type().equals("document")) {
                            if (name.endsWith("pdf") || name.endsWith("PDF")) {//pdf
                                getDownloadUrl(v.getContext(), 3, fileInfoEntity.getNumber(), name);
                            } else {
                                getPreviewUrl(v.getContext(), fileInfoEntity.getNumber());
                            }
                        } else {
                            ToastUtil.showShortToast(MyApplication.getInstance(), "不支持预览");
                        }
                    }
                    holder.tvFileSize.setText(CacheManageUtil.getFormatSize(Long.parseLong(fileInfoEntity.getBytes())));
                    holder.tvFolderName.setText(fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ShareResource2Adapter.ViewHolder holder, int position) {
        // 获取文件数据
        FileInfoEntity fileInfoEntity = fileInfoEntities.get(position);
        // Folders show the bare name with no size; the size text is cleared because a recycled
        // holder may have shown a file before.
        if (fileInfoEntity.getType().equals("folder")) { //文件夹
            holder.ivFolderType.setImageResource(R.mipmap.content_folder_icon);
            holder.tvFileSize.setText("");
            holder.tvFolderName.setText(fileInfoEntity.getName());
        } else {
            // The extension is joined after a dot, so name report and ext docx give report.docx.
            // endsWith checks only the tail of the whole name, which is why doc and docx need
            // separate checks, and a mixed-case tail such as .Jpg falls through to the generic
            // icon.
            String name = fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext();
            if (name.endsWith("mp4") || name.endsWith("MP4") || name.endsWith("rmvb") || name.endsWith("RMVB") ||
                    name.endsWith("avi") || name.endsWith("AVI") || name.endsWith("3gp") || name.endsWith("3GP") ||
                    name.endsWith("rm") || name.endsWith("RM") || name.endsWith("mkv") || name.endsWith("MKV") ||
                    name.endsWith("flv") || name.endsWith("FLV") || name.endsWith("mov") || name.endsWith("MOV")) {
                //视频文件
                holder.ivFolderType.setImageResource(R.mipmap.content_video_icon);
            } else if (name.endsWith("mp3") || name.endsWith("MP3") || name.endsWith("wav") || name.endsWith("WAV") ||
                    name.endsWith("aac") || name.endsWith("AAC") || name.endsWith("wma") || name.endsWith("WMA") ||
                    name.endsWith("flac") || name.endsWith("FLAC") || name.endsWith("ogg") || name.endsWith("OGG") ||
                    name.endsWith("amr") || name.endsWith("AMR")) {
                //音频文件
                holder.ivFolderType.setImageResource(R.mipmap.content_music_icon);
            } else if (name.endsWith("jpg") || name.endsWith("JPG") || name.endsWith("jpeg") || name.endsWith("JPEG") ||
                    name.endsWith("gif") || name.endsWith("GIF") || name.endsWith("png") || name.endsWith("PNG") ||
                    name.endsWith("bmp") || name.endsWith("BMP")) {
                //图片类型
                holder.ivFolderType.setImageResource(R.mipmap.content_picture_icon);
            } else if (name.endsWith("doc") || name.endsWith("DOC") || name.endsWith("docx") || name.endsWith("DOCX")) {
                //word文件
                holder.ivFolderType.setImageResource(R.mipmap.content_word_icon);
            } else if (name.endsWith("xls") || name.endsWith("XLS") || name.endsWith("xlsx") || name.endsWith("XLSX")) {
                //excel文件
                holder.ivFolderType.setImageResource(R.mipmap.content_xls_icon);
            } else if (name.endsWith("ppt") || name.endsWith("PPT") || name.endsWith("pptx") || name.endsWith("PPTX")) {
                //ppt文件
                holder.ivFolderType.setImageResource(R.mipmap.content_ppt_icon);
            } else if (name.endsWith("pdf") || name.endsWith("PDF")) {
                //pdf文件
                holder.ivFolderType.setImageResource(R.mipmap.content_pdf_icon);
            } else if (name.endsWith("zip") || name.endsWith("ZIP") || name.endsWith("7z") || name.endsWith("7Z") ||
                    name.endsWith("rar") || name.endsWith("RAR")) {
                //压缩文件
                holder.ivFolderType.setImageResource(R.mipmap.content_zip_icon);
            } else if (name.endsWith("txt") || name.endsWith("TXT")) {
                //txt文本文件
                holder.ivFolderType.setImageResource(R.mipmap.content_txt_icon);
            } else { //其他文件
                holder.ivFolderType.setImageResource(R.mipmap.content_other_icon);
            }
            // getBytes has to be a whole-number string; Long.parseLong throws
            // NumberFormatException otherwise, for example on null or 1.5.
            holder.tvFileSize.setText(CacheManageUtil.getFormatSize(Long.parseLong(fileInfoEntity.getBytes())));
            holder.tvFolderName.setText(fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext());
        }
        // Each flag sets both VISIBLE and GONE because a recycled holder keeps whatever state it
        // last showed.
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
        // Shown exactly as the entity holds it, with no date formatting.
        holder.tvCreateTime.setText(fileInfoEntity.getLast_update_date());
        // This is the only place the checkbox reflects isSelect, which is why a toggle has to
        // trigger a rebind.
        holder.ivSelect.setSelected(fileInfoEntity.isSelect());
    }

    @Override
    public int getItemCount() {
        return fileInfoEntities.size();
    }

    /**
     * Body for the download request; the list starts empty, and getDownloadUrl adds exactly one id
     * to it through the getter.
     */
    private class ShareDownloadParams {
        private String share_number;
        private Constraint share_constraint = new Constraint();
        private ArrayList<String> share_resources_list = new ArrayList<>();

        public String getShare_number() {
            return share_number;
        }

        public void setShare_number(String share_number) {
            this.share_number = share_number;
        }

        public Constraint getShare_constraint() {
            return share_constraint;
        }

        public void setShare_constraint(Constraint share_constraint) {
            this.share_constraint = share_constraint;
        }

        public ArrayList<String> getShare_resources_list() {
            return share_resources_list;
        }

        public void setShare_resources_list(ArrayList<String> share_resources_list) {
            this.share_resources_list = share_resources_list;
        }
    }

    /**
     * Nested as share_constraint in both request bodies; nothing in this adapter sets password, so
     * it stays null.
     */
    private class Constraint {
        private String password;

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
