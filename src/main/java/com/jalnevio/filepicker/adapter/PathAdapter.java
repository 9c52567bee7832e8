/*
 * Binds a list of File objects to rows and keeps one checked flag per list index in a boolean
 * array; the array is recreated whenever the list is replaced or select-all runs. In multi-select
 * mode a click on a file toggles its flag and redraws that row before the outside listener
 * receives the position. A folder row shows a count obtained by listing the folder with the filter
 * and size limit given to the constructor. Each holder's context-menu callback records the
 * long-pressed file's name and path in adapter fields, which are read afterwards through
 * getSelectName and getSelectPath.
 */
package com.jalnevio.filepicker.adapter;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevio.filepicker.R;
import com.jalnevio.filepicker.filter.LFileFilter;
import com.jalnevio.filepicker.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 文件列表适配器。文件夹显示其中（经过滤后）的项数，文件显示大小和修改时间；
 * 多选模式下每个文件带勾选框。长按文件弹出上下文菜单（id 10 删除文件），
 * 并记住被长按的文件，供FilePickerActivity.onContextItemSelected读取.
 */
public class PathAdapter extends RecyclerView.Adapter<PathAdapter.PathViewHolder> {
    /**
     * Extensions are compared in lower case after the last dot; audio files get the sound icon,
     * sheets get the spreadsheet icon, and everything else gets a generic icon.
     */
    private static final List<String> AUDIO_TYPES = java.util.Arrays.asList("m4a", "mp3", "amr", "aac", "3gp", "wav", "raw", "ogg", "awb");
    private static final List<String> SHEET_TYPES = java.util.Arrays.asList("xls", "xlsx", "csv");

    private List<File> mListData;
    private final Context mContext;
    private final LFileFilter mFileFilter;
    private final boolean mMutilyMode;
    private final boolean mIsGreater;
    private final long mFileSize;
    private int mIconStyle;
    /**
     * One flag per index of mListData; whenever the list is replaced this array is replaced too,
     * so the indexes stay aligned.
     */
    private boolean[] mCheckedFlags;
    private OnItemClickListener mListener;
    /**
     * Empty until the first long press on a file, and only overwritten after that.
     */
    private String selectName = "";
    private String selectPath = "";

    public interface OnItemClickListener {
        void click(int position);
    }

    public PathAdapter(List<File> listData, Context context, LFileFilter fileFilter, boolean mutilyMode, boolean isGreater, long fileSize) {
        // A null list becomes an empty one, so the flag array and the item count work with size 0;
        // a non-null list is kept by reference.
        this.mListData = listData == null ? new ArrayList<>() : listData;
        this.mContext = context;
        this.mFileFilter = fileFilter;
        this.mMutilyMode = mutilyMode;
        this.mIsGreater = isGreater;
        this.mFileSize = fileSize;
        this.mCheckedFlags = new boolean[mListData.size()];
    }

    @NonNull
    @Override
    public PathViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.lfile_listitem, parent, false);
        return new PathViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final PathViewHolder holder, int position) {
        final File file = mListData.get(position);
        holder.tvName.setText(file.getName());
        if (file.isFile()) {
            holder.ivType.setImageResource(getFileIcon(file));
            // The size text comes from FileUtils, and the modification time is formatted as
            // yyyy-MM-dd HH:mm in the default locale.
            holder.tvDetail.setText("大小：" + FileUtils.getReadableFileSize(file.length())
                    + "   " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(file.lastModified())));
            if (mMutilyMode) {
                holder.ivChoose.setVisibility(View.VISIBLE);
                holder.ivChoose.setImageResource(isChecked(position) ? R.mipmap.ic_box_select : R.mipmap.ic_box);
            } else {
                holder.ivChoose.setVisibility(View.GONE);
            }
        } else {
            holder.ivType.setImageResource(R.mipmap.special_folder);
            // The count covers the folder's entries that pass the adapter's filter and size limit;
            // the folder is listed again on every bind.
            List<File> children = FileUtils.getFileList(file.getAbsolutePath(), mFileFilter, mIsGreater, mFileSize);
            holder.tvDetail.setText(children.size() + " " + mContext.getString(R.string.lfile_LItem));
            holder.ivChoose.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, because rows can move after binding;
                // NO_POSITION means the row is no longer in the adapter, and the click is dropped.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // Folders never toggle, but the listener still receives their position.
                if (mListData.get(pos).isFile() && mMutilyMode) {
                    mCheckedFlags[pos] = !mCheckedFlags[pos];
                    notifyItemChanged(pos);
                }
                if (mListener != null) {
                    mListener.click(pos);
                }
            }
        });
    }

    private boolean isChecked(int position) {
        // A position past the end of the array reads as unchecked instead of throwing.
        return position < mCheckedFlags.length && mCheckedFlags[position];
    }

    private int getFileIcon(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        // A name with no dot gives an empty type, which matches neither list; "archive.tar.GZ"
        // gives "gz".
        String type = dot >= 0 ? name.substring(dot + 1) : "";
        if (AUDIO_TYPES.contains(type)) {
            return R.mipmap.sound_file_play;
        } else if (SHEET_TYPES.contains(type)) {
            return R.mipmap.ic_excel;
        }
        return R.mipmap.ic_tool_in;
    }

    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * 选择器只有一套图标，样式值仅保存。
     */
    public void setmIconStyle(int iconStyle) {
        this.mIconStyle = iconStyle;
    }

    /**
     * 换一批数据，勾选状态清空。不负责刷新，由调用方notifyDataSetChanged.
     */
    public void setmListData(List<File> listData) {
        this.mListData = listData == null ? new ArrayList<>() : listData;
        // A new all-false array sized to the new list.
        this.mCheckedFlags = new boolean[mListData.size()];
    }

    /**
     * 全选或全不选当前列表中的文件（文件夹不勾选）.
     */
    public void updateAllSelelcted(boolean isAllSelected) {
        mCheckedFlags = new boolean[mListData.size()];
        for (int i = 0; i < mListData.size(); i++) {
            // Folders stay unchecked even when everything is selected; 3 files and 2 folders give
            // 3 set flags.
            mCheckedFlags[i] = isAllSelected && mListData.get(i).isFile();
        }
        // The whole list is redrawn because any flag may have changed.
        notifyDataSetChanged();
    }

    /** 最近一次长按的文件名 */
    public String getSelectName() {
        return selectName;
    }

    /** 最近一次长按的文件绝对路径 */
    public String getSelectPath() {
        return selectPath;
    }

    class PathViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        final ImageView ivType;
        final TextView tvName;
        final TextView tvDetail;
        final ImageView ivChoose;

        PathViewHolder(View itemView) {
            super(itemView);
            ivType = itemView.findViewById(R.id.ivType);
            tvName = itemView.findViewById(R.id.tvName);
            tvDetail = itemView.findViewById(R.id.tvDetail);
            ivChoose = itemView.findViewById(R.id.ivChoose);
            // The holder registers itself, so a long press on any row calls onCreateContextMenu
            // below.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int pos = getAdapterPosition();
            // Skips a holder that is no longer bound, or one whose position is past a list that
            // has shrunk.
            if (pos == RecyclerView.NO_POSITION || pos >= mListData.size()) {
                return;
            }
            File file = mListData.get(pos);
            // 只有文件可以删除，文件夹不弹菜单
            if (!file.isFile()) {
                return;
            }
            // Stored on the adapter rather than the holder, so the menu handler can read them
            // after the menu closes; the next long press overwrites them.
            selectName = file.getName();
            selectPath = file.getAbsolutePath();
            menu.setHeaderTitle(selectName);
            // The handler matches item id 10 to delete the file; the group and order are both 0.
            menu.add(0, 10, 0, "删除文件");
        }
    }
}
