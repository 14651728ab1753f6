/*
 * A RecyclerView adapter that shows a strip of image thumbnails and highlights the one whose id
 * matches the selected value. Each item carries a source path and an optional override path;
 * binding loads the override when it is set and otherwise the original path, through Glide at a
 * fixed 50dp square size. One shared click listener is attached to every row, and each row's view
 * is tagged with its item so the listener can read which thumbnail was tapped. Callers change the
 * selection by id with setSelectedIndex, swap an item's displayed image with updatePath, and map
 * an id back to a list position with findPositionById.
 */
package cn.galnotia.draw.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.theme.DrawableFactory;
import cn.galnotia.draw.utils.GlideUtil;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.scwang.smartrefresh.layout.util.DensityUtil;

import java.util.ArrayList;

/**
 * The selectedIndex field holds an item id, not a list position: onBindViewHolder compares it with
 * each item's id field.
 */
public class SelImgThumbNailAdapter extends RecyclerView.Adapter<SelImgThumbNailAdapter.SelImgThumbNailViewHolder>
{
    private Context context;
    private ArrayList<SelImgThumbNailItem> items;
    private View.OnClickListener clickListener;
    private int selectedIndex;
    private RequestOptions requestOptions;

    /**
     * Parcelable so a thumbnail list can be passed in a Bundle or Intent; writeToParcel and the
     * Parcel constructor must keep the same field order (path, id, overridePath), or fields are
     * read into the wrong members.
     */
    public static class SelImgThumbNailItem implements Parcelable
    {
        public String path;
        public int id;
        public String overridePath;
        public SelImgThumbNailItem(String imgPath, int imgID,String overridePath)
        {
            this.path = imgPath;
            this.id = imgID;
            this.overridePath = overridePath;
        }

        public static final Creator<SelImgThumbNailItem> CREATOR = new Creator<SelImgThumbNailItem>()
        {
            @Override
            public SelImgThumbNailItem createFromParcel(Parcel in)
            {
                return new SelImgThumbNailItem(in);
            }

            @Override
            public SelImgThumbNailItem[] newArray(int size)
            {
                return new SelImgThumbNailItem[size];
            }
        };

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(path);
            dest.writeInt(id);
            dest.writeString(overridePath);
        }

        public SelImgThumbNailItem(Parcel in)
        {
            path = in.readString();
            id = in.readInt();
            overridePath = in.readString();
        }
    }


    public static class SelImgThumbNailViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView thumbnail;
        public View selectRect;

        /**
         * The 2dp stroke selector shows only while selectRect is in the selected state, which
         * onBindViewHolder sets for the item matching the current selection.
         */
        public SelImgThumbNailViewHolder(@NonNull View itemView, Context ctx)
        {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.sel_img_thumbnail);
            selectRect = itemView.findViewById(R.id.sel_img_rect);

            Drawable selectedDrawable = DrawableFactory.createStrokeSelector(ctx, DensityUtil.dp2px(2.0F), 0.0F);
            selectRect.setBackground(selectedDrawable);
        }
    }

   public SelImgThumbNailAdapter(Context context, ArrayList<SelImgThumbNailItem> items, int selImgIndex, View.OnClickListener clickListener)
    {
        this.context = context;
        // Glide decodes every thumbnail at 50dp by 50dp with centre cropping, and both source and
        // resized results are disk cached, so scrolling back reuses the small decoded images.
        int w = DensityUtil.dp2px(50.0F);
        requestOptions = new RequestOptions().override(w, w).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL);
        this.items = items;
        this.selectedIndex = selImgIndex;
        this.clickListener = clickListener;
    }
    /**
     * The argument is an item id, matched against SelImgThumbNailItem.id; the whole list is
     * rebound so the old highlight clears and the new one appears.
     */
    public void setSelectedIndex(int index)
    {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Only the first item whose path equals the given path is changed, and the list is refreshed
     * only when a match is found; with no match, or a null list, nothing happens.
     */
    public void updatePath(String path, String overridePath){
         if(items!=null){
             for (SelImgThumbNailItem item: items) {
                 if(item.path.equals(path)){
                     item.overridePath = overridePath;
                     notifyDataSetChanged();
                     break;
                 }
             }
         }
    }

    @Override
    public void onBindViewHolder(@NonNull SelImgThumbNailViewHolder holder, int position)
    {
        SelImgThumbNailItem thumbnailItem = items.get(position);
        try {
            // The result of StringDecoder.decode is prepended to whichever path is chosen, and a
            // non-null overridePath takes precedence over the original path.
            GlideUtil.withContext(context)
                    .load(StringDecoder.decode("") +
                            (thumbnailItem.overridePath==null?thumbnailItem.path:thumbnailItem.overridePath)).apply(requestOptions).into(holder.thumbnail);
        } catch (GlideUtil.GlideException e) {
            e.printStackTrace();
        }
        holder.selectRect.setSelected(thumbnailItem.id == selectedIndex);
        // The tag lets the shared click listener recover the tapped item with getTag().
        holder.itemView.setTag(thumbnailItem);
    }

    /**
     * Returns the list position of the first item with this id, or -1 when the list is null or no
     * item has it; for ids 7, 3, 9, asking for 3 returns 1.
     */
    public int findPositionById(int id)
    {
        if (items == null)
        {
            return -1;
        }

        int index = 0;
        for (SelImgThumbNailItem item : items)
        {
            if (item.id == id)
            {
                return index;
            }
            index++;
        }

        return -1;
    }

    @NonNull
    @Override
    public SelImgThumbNailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View root = LayoutInflater.from(context).inflate(R.layout.selimg_thumbnail_item, parent, false);
        if (clickListener != null)
        {
            root.setOnClickListener(clickListener);
        }
        return new SelImgThumbNailViewHolder(root, context);
    }

    public void setItems(ArrayList<SelImgThumbNailItem> list)
    {
        this.items = list;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount()
    {
        if (items == null)
        {
            return 0;
        }

        return items.size();
    }

    @Override
    public long getItemId(int position)
    {
        // The position itself serves as the id, so an item's id changes whenever items before it
        // are added or removed.
        return position;
    }
}
