/*
 * Shows saved drawing drafts in a grid. Each cell has a cover image sized from the screen width,
 * the span count and the draft's stored cover size, plus its modify time and a replay button. In
 * NORMAL mode a cover tap goes to the DraftActionListener. In any other mode a tap toggles the
 * draft in selectedItems, which deleteSelected later removes from the list. One click handler on
 * the adapter serves both views and finds the draft through tags set at bind time.
 */
package cn.galnotia.draw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.common.RoundedCornerTransform;
import cn.galnotia.draw.paint.DRAFT_OPT_TYPE;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.ExportDraftInfoModel;
import cn.galnotia.draw.utils.DateFormatUtils;
import cn.galnotia.draw.utils.GlideUtil;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.view.DraftSelFlagView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DraftAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Kept by reference. deleteSelected and replaceItem change it in place, so the list the caller
     * passed in changes too.
     */
    private List<DrawInfo> drawInfos;
    private Context context;
    private DraftActionListener listener;
    /**
     * Any value other than NORMAL is treated as selection mode by onBindViewHolder and onClick.
     */
    private DRAFT_OPT_TYPE optType = DRAFT_OPT_TYPE.NORMAL;
    /**
     * Checked against drawInfos through DrawInfo equality in bind, delete and click. setData with
     * clearSelected false points the entries at the new list's objects so these checks still
     * match.
     */
    private List<DrawInfo> selectedItems = new ArrayList<>();
    /**
     * Number of grid columns, used to split the screen width among cells.
     */
    private int spanCount;

    public DraftAdapter(Context context, List<DrawInfo> drawInfos, int spanCount) {
        this.context = context;
        this.drawInfos = drawInfos;
        this.spanCount = spanCount;
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_draft_layout, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Only empties the selection and sends no notify, so the caller must refresh the rows.
     */
    public void clearSelection(boolean isFinish) {
        selectedItems.clear();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<DrawInfo> getDrawInfos() {
        return drawInfos;
    }

    /**
     * Removes the selected items from the list.
     */
    public void deleteSelected() {
        // Each remove drops the first element equal to the selected draft. Selections no longer in
        // the list are skipped.
        for (DrawInfo selectedItem : selectedItems) {
            if (drawInfos != null) {
                drawInfos.remove(selectedItem);
            }
        }
        selectedItems.clear();
        // A full refresh is used because the removed rows can be anywhere in the list.
        notifyDataSetChanged();
    }

    /**
     * Returns the live selection list, so changes made by the caller change what bind shows as
     * selected.
     */
    public List<DrawInfo> getSelectedItems() {
        return selectedItems;
    }

    /**
     * 替换文件夹路径相同的草稿 item
     * @param replayDrawInfo 新的草稿
     * @return replace index, -1 for none
     */
    public int replaceItem(DrawInfo replayDrawInfo) {
        if(drawInfos != null){
            for(int i= 0; i< drawInfos.size(); i++){
                DrawInfo drawInfo = drawInfos.get(i);
                String curFolderPath = drawInfo.getFolderPathNotMakeExist();
                // equals is called on the new draft's path, so a current item with a null path
                // simply does not match. No notify is sent here. If the third item matches, the
                // method returns 2, and the caller can use that index to refresh the row.
                if(replayDrawInfo.getFolderPathNotMakeExist().equals(curFolderPath)){
                    drawInfos.set(i, replayDrawInfo);
                    return 0 + i;
                }
            }
        }
        return -1;
    }

    public void setData(List<DrawInfo> drawInfos, boolean clearSelected) {
        if (clearSelected) {
            clearSelection(false);
        } else {
            // For each old selection, the first new draft with the same export folder name takes
            // its slot. For example, old selections A and B, with only A in the new list, become
            // newA and the old B.
            if (drawInfos != null) {
                for (int cVi = 0; cVi < selectedItems.size(); cVi++) {
                    DrawInfo oldSelectedDrawInfo = selectedItems.get(cVi);
                    String drawInfoFolderName = oldSelectedDrawInfo.getExportDraftInfo().getFolderName();
                    for (DrawInfo drawInfo : drawInfos) {
                        if (drawInfoFolderName.equals(drawInfo.getExportDraftInfo().getFolderName())) {
                            selectedItems.set(cVi, drawInfo);
                            break;
                        }
                    }
                }
            }
        }
        // No notify is sent; the caller refreshes the grid.
        this.drawInfos = drawInfos;
    }

    public void setListener(DraftActionListener listener) {
        this.listener = listener;
    }

    public void setOptType(DRAFT_OPT_TYPE optType) {
        this.optType = optType;
        // Leaving selection mode drops every selection, while a switch between non-NORMAL modes
        // keeps them. No rows are rebound here.
        if (this.optType == DRAFT_OPT_TYPE.NORMAL) {
            selectedItems.clear();
        }
    }

    @Override
    public int getItemCount() {
        return drawInfos == null ? 0 : drawInfos.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        DrawInfo drawInfo = drawInfos.get(position);
        ExportDraftInfoModel.ExportDraftInfo.Builder info = drawInfo.getExportDraftInfo();
        String timeStr = DateFormatUtils.formatDate(info.getModifyTime());
        myViewHolder.timeView.setText(timeStr);
        ViewGroup.LayoutParams layoutParams = myViewHolder.coverView.getLayoutParams();
        ViewGroup.LayoutParams foreViewLayoutParams = myViewHolder.selectFlagView.getLayoutParams();
        // Each column and the two outer edges use 2*spanCount+2 half-spaces. For example, a 1080
        // px screen, 3 columns and an 8 px half-space give (1080 - 64) / 3 = 338.
        int itemWidth = (CommonHelper.screenWidth -
                (spanCount * 2 + 2) * ResourceHelper.getDimensionPixelSize(R.dimen.recyclerv_item_half_space))
                / spanCount;
        int itemWidthShould = info.getCoverWidth();
        int itemHeightShould = info.getCoverHeight();
        // The height keeps the stored cover aspect. A 600x800 cover in a 338 px cell gives 338 /
        // 600 * 800 = 450.67, truncated to 450.
        int itemHeight = (int) (itemWidth * 1.0f / itemWidthShould * itemHeightShould);
        // A non-positive width or height falls back to a fixed 300x300 cell.
        if (itemWidth > 0 && itemHeight > 0) {
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
        } else {
            layoutParams.width = 300;
            layoutParams.height = 300;
        }
        // The selection flag overlay takes the same size, so it covers the cover image exactly.
        foreViewLayoutParams.width = layoutParams.width;
        foreViewLayoutParams.height = layoutParams.height;
        myViewHolder.coverView.setScaleType(ImageView.ScaleType.FIT_XY);
        myViewHolder.coverView.setLayoutParams(layoutParams);
        myViewHolder.selectFlagView.setLayoutParams(foreViewLayoutParams);
        String filePath = drawInfo.getCoverPath(false);
        // Existence of the cover file decides between loading the real cover and loading a
        // placeholder drawable.
        boolean fileExist = new File(filePath).exists();
        if (fileExist) {
            try {
                // The modify time is the cache signature, so a draft saved again at the same path
                // gets a new cache entry instead of the old image.
                RequestOptions requestOptions = new RequestOptions()
                        .override(layoutParams.width, layoutParams.height)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(false)
                        .signature(new ObjectKey(String.valueOf(info.getModifyTime())));
                // The cover is loaded at the cell size with 6-pixel rounded corners.
                GlideUtil
                        .withContext(context)
                        .load(filePath)
                        .apply(requestOptions)
                        .transform(new RoundedCornerTransform(6))
                        .into(myViewHolder.coverView);
            } catch (GlideUtil.GlideException e) {
                // A Glide failure is only logged, and the cover view is left as it was.
                e.printStackTrace();
            }
        } else {
            // Placeholders are cropped to fill the cell rather than stretched.
            myViewHolder.coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int defPic = R.drawable.draft_cover_lost;
            File autoSavePaint = new File(drawInfo.getAutoSavePaintDataPath());
            File autoSaveBrush = new File(drawInfo.getAutoSaveBrushDataPath());
            // The auto-save hint is used only when the draft is flagged as auto-saved and both its
            // paint data file and brush data file exist. Otherwise the lost-cover drawable is
            // shown.
            if (info.getIsAutoSave() && autoSavePaint.exists() && autoSaveBrush.exists()) {
                defPic = R.drawable.auto_save_hint;
            }
            try {
                RequestOptions requestOptions = new RequestOptions()
                        .override(layoutParams.width, layoutParams.height)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(false);
                // The drawable is loaded through a string built from a decoded prefix followed by
                // the resource id.
                GlideUtil
                        .withContext(context)
                        .load(StringDecoder.decode("") + defPic)
                        .apply(requestOptions)
                        .into(myViewHolder.coverView);
            } catch (GlideUtil.GlideException e) {
                e.printStackTrace();
            }
        }
        // The tags carry the draft to onClick, because one listener instance serves every row.
        myViewHolder.coverView.setTag(R.id.draft_cover, drawInfo);
        myViewHolder.replayView.setTag(R.id.see_replay, drawInfo);
        // buttons logic
        if (optType != DRAFT_OPT_TYPE.NORMAL) {
            // INVISIBLE hides the replay button but keeps its space, so the cell layout does not
            // shift between modes.
            myViewHolder.replayView.setVisibility(View.INVISIBLE);
            // Selected drafts show the overlay with the flag set; unselected ones hide the overlay
            // with GONE.
            if (selectedItems.contains(drawInfo)) {
                // show foreview
                myViewHolder.foreviewLayout.setVisibility(View.VISIBLE);
                myViewHolder.selectFlagView.setSelected(true);
            } else {
                // hide foreview
                myViewHolder.foreviewLayout.setVisibility(View.GONE);
                myViewHolder.selectFlagView.setSelected(false);
            }
        } else {
            // In NORMAL mode no draft looks selected, even if selectedItems still holds entries.
            myViewHolder.foreviewLayout.setVisibility(View.GONE);
            myViewHolder.replayView.setVisibility(View.VISIBLE);
            myViewHolder.selectFlagView.setSelected(false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.draft_cover) {
            // The draft is read from the tag that was set during the most recent bind of this
            // view.
            DrawInfo drawInfo = (DrawInfo) v.getTag(R.id.draft_cover);
            if (optType == DRAFT_OPT_TYPE.NORMAL) {
                // normal activity
                if (listener != null) {
                    listener.onDraftClick(drawInfo);
                }
            } else {
                // edit activity
                if (!selectedItems.contains(drawInfo)) {
                    selectedItems.add(drawInfo);
                } else {
                    selectedItems.remove(drawInfo);
                }
                // Every row is rebound, which redraws the overlay of the tapped row.
                this.notifyDataSetChanged();
            }
        } else if (id == R.id.see_replay) {
            DrawInfo replayDrawInfo = (DrawInfo) v.getTag(R.id.see_replay);
            if (listener != null) {
                // Handled in any mode, though bind hides this button outside NORMAL mode.
                listener.onReplayClick(replayDrawInfo);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so a row's id changes when rows shift after a delete.
        return position;
    }

    /**
     * Click listeners are set once, when the holder is created. Binding changes only the tags, not
     * the listeners.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        FrameLayout picParent;
        ImageView coverView;
        ImageView replayView;
        RelativeLayout foreviewLayout;
        DraftSelFlagView selectFlagView;
        TextView timeView;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            picParent = itemView.findViewById(R.id.pic_parent);
            coverView = itemView.findViewById(R.id.draft_cover);
            replayView = itemView.findViewById(R.id.see_replay);
            foreviewLayout = itemView.findViewById(R.id.layout_foreview);
            selectFlagView = itemView.findViewById(R.id.draft_item_foreview);
            timeView = itemView.findViewById(R.id.draft_time);
            coverView.setOnClickListener(DraftAdapter.this);
            replayView.setOnClickListener(DraftAdapter.this);
        }
    }

    /**
     * Receives NORMAL-mode cover taps and replay taps. It may be unset, and each call checks for
     * null first.
     */
    public interface DraftActionListener {
        void onReplayClick(DrawInfo drawInfo);

        void onDraftClick(DrawInfo drawInfo);
    }
}
