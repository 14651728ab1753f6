/*
 * Lists a folder's images in a grid whose position 0 is a camera cell, so folder image i sits at
 * adapter position i+1. Selection is kept as paired lists of adapter positions and their ImageInfo
 * objects; it changes only through toggleSelection and is reset by setFolder. Each image's check
 * box toggles selection and reports the new count to the ImageSelectListener. Tapping an image
 * reports its position, and tapping the camera cell posts a MarkerEvent.
 */
package cn.galnotia.draw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.event.MarkerEvent;
import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.common.RoundedCornerTransform;
import cn.galnotia.draw.model.ImageFolder;
import cn.galnotia.draw.model.ImageInfo;
import cn.galnotia.draw.theme.DrawableFactory;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.utils.DimenUtils;
import cn.galnotia.draw.utils.GlideUtil;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.ToastHelper;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.scwang.smartrefresh.layout.util.DensityUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class LocalImageAdapter extends RecyclerView.Adapter<LocalImageAdapter.ViewHolder> {
    private Context context;
    private ImageFolder folder;
    private ImageSelectListener selectListener;
    private ArrayList<Integer> selectedPositions;
    private ArrayList<ImageInfo> selectedImages;
    private RequestOptions requestOptions;
    private int itemSize;
    /**
     * Upper bound on selected images; a limit of 1 makes a new pick replace the old one instead of
     * being refused.
     */
    private int maxSelection;

    public LocalImageAdapter(Context context, int dimenPixelSize, int maxImageSelectionCount) {
        this.context = context;
        // Three cells share the screen width after a 10dp margin on each side and two gaps of
        // dimenPixelSize. Example: on a 1080px screen where 10dp is 30px, with a 12px gap, each
        // cell is (1080 - 60 - 24) / 3 = 332px. Glide loads images at that size with a corner
        // radius of 4 and caches all variants on disk.
        this.itemSize = (int) ((CommonHelper.screenWidth - DimenUtils.dpToPx(10.0F) * 2 - dimenPixelSize * 2) / 3f);
        requestOptions = new RequestOptions().override(itemSize, itemSize).transform(new RoundedCornerTransform(4)).diskCacheStrategy(DiskCacheStrategy.ALL);
        maxSelection = maxImageSelectionCount;
    }

    /**
     * Takes an adapter position, so the image is folder.getDatas() at position - 1, and folder
     * must be set. An unselected position is added while under maxSelection. At the limit it
     * replaces the selection when maxSelection is 1 and is refused otherwise, the only case that
     * returns false. A selected position is removed.
     */
    private boolean toggleSelection(int position) {
        if (selectedPositions == null)
            selectedPositions = new ArrayList<>();
        if (selectedImages == null)
            selectedImages = new ArrayList<>();
        if (!selectedPositions.contains(position)) {
            if (selectedPositions.size() >= maxSelection) {
                if(maxSelection == 1) {
                    selectedPositions.clear();
                    selectedPositions.add(position);
                    selectedImages.clear();
                    selectedImages.add(folder.getDatas().get(position - 1));
                } else
                    return false;
            } else {
                selectedPositions.add(position);
                selectedImages.add(folder.getDatas().get(position - 1));
            }
        } else {
            // The Integer cast makes remove match by value; a plain int would be taken as an
            // index.
            selectedPositions.remove((Integer) position);
            selectedImages.remove(folder.getDatas().get(position - 1));
        }
        return true;
    }

    public ArrayList<ImageInfo> getSelectedImages() {
        return selectedImages;
    }

    public ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the cell's layout params are set here: full column width
        // and itemSize tall.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_local_image, null);
        v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize));
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    /**
     * Non-static so that it can use the adapter's context to build the check icon selector and the
     * themed rounded background.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView cameraLabel;
        ImageView image;
        ImageView checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            cameraLabel = itemView.findViewById(R.id.tv_camera);
            image = itemView.findViewById(R.id.imageView);
            checkBox = itemView.findViewById(R.id.checkbtn);
            //创建选择单图的box的选择器
            checkBox.setImageDrawable(DrawableFactory.createCheckIconSelector(context));
            image.setBackground(DrawableFactory.createRoundRect(DensityUtil.dp2px(4.0F), ThemeUtils.resolveContextAttribute(context, R.attr.replied_comment_bg).data));
        }
    }

    /**
     * The old selection holds positions in the previous folder, so it is dropped and the listener
     * is told the count is zero.
     */
    public void setFolder(ImageFolder folder) {
        this.folder = folder;
        selectedImages = null;
        selectedPositions = null;
        if (selectListener != null)
            selectListener.onSelectionCountChanged(0);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The camera cell hides the check box and removes its listener, since a recycled holder
        // may still carry an image cell's listener.
        if (position == 0) {
            holder.image.setImageResource(R.drawable.ic_camera);
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setOnClickListener(null);
            holder.cameraLabel.setVisibility(View.VISIBLE);
        } else {
            holder.cameraLabel.setVisibility(View.GONE);
            ImageInfo info = folder.getDatas().get(position - 1);
            try {
                // Loads the edited copy when editPath is set and the original path otherwise; a
                // GlideException is only printed.
                GlideUtil.withContext(this.context).
                        load(StringDecoder.decode("") + (info.editPath == null ? info.path : info.editPath))
                        .apply(requestOptions).into(holder.image);
            } catch (GlideUtil.GlideException e) {
                e.printStackTrace();
            }
            holder.checkBox.setVisibility(View.VISIBLE);
            if (selectedPositions != null && selectedPositions.contains(position)) {
                holder.checkBox.setSelected(true);
            } else {
                holder.checkBox.setSelected(false);
            }
            // The listener captures position at bind time. The notifyDataSetChanged below rebinds
            // every cell, so check marks and captured positions stay current. A refused pick shows
            // the max_sel_img message formatted with maxSelection.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (toggleSelection(position)) {
                        if (selectListener != null) {
                            selectListener.onSelectionCountChanged(selectedPositions != null ? selectedPositions.size() : 0);
                        }
                    } else {
                        ToastHelper.show(String.format(ResourceHelper.getString(R.string.max_sel_img), maxSelection));
                    }
                    notifyDataSetChanged();
                }
            });
        }
        // Set for both kinds of cell, so a recycled holder's image click always matches its
        // current position.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == 0) {
                    EventBus.getDefault().post(new MarkerEvent());
                } else {
                    if (selectListener != null)
                        selectListener.onItemClicked(position);
                }
            }
        });
    }

    public void setSelectListener(ImageSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Takes folder indexes rather than adapter positions, hence the +1, and the folder must
     * already be set. Each index goes through toggleSelection, so a repeated index deselects
     * again. Indexes beyond maxSelection are refused, except that with a limit of 1 the last one
     * wins. null clears the selection, and the listener then gets the resulting count.
     */
    public void setSelectedPositions(ArrayList<Integer> selectedPositions) {
        if (selectedPositions != null) {
            this.selectedPositions = new ArrayList<>();
            this.selectedImages = new ArrayList<>();
            for (Integer pos : selectedPositions) {
                toggleSelection(pos + 1);
            }
        } else {
            this.selectedPositions = null;
            this.selectedImages = null;
        }
        if (selectListener != null)
            selectListener.onSelectionCountChanged(this.selectedPositions == null ? 0 : this.selectedPositions.size());
    }

    @Override
    public int getItemCount() {
        // One extra row for the camera cell; with no folder or no data, only the camera cell
        // shows.
        return folder != null && folder.getDatas() != null ? folder.getDatas().size() + 1 : 1;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position itself, so item ids are not tied to particular images.
        return position;
    }

    /**
     * onItemClicked receives the adapter position, which is one more than the folder index.
     */
    public interface ImageSelectListener {
        void onSelectionCountChanged(int selectedCount);

        void onItemClicked(int position);
    }
}
