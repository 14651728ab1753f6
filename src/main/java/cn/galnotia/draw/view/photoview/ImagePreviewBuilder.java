/*
 * Collects options for an image preview screen through chained setters and hands them to
 * ImagePreviewActivity in start. Most options travel as intent extras, while the image and view
 * lists are assigned to static fields of the activity, so they are shared by reference instead of
 * being put into the intent. A bitmap can also be shared through a static field here; the
 * constructor clears it, so set it only after newBuilder. start only logs a warning unless both
 * lists are non-empty.
 */
package cn.galnotia.draw.view.photoview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.activities.ImagePreviewActivity;

import java.util.ArrayList;

public class ImagePreviewBuilder {
    /**
     * Static, so one value is shared by every builder in the process and lives outside any intent
     * or builder instance.
     */
    private static Bitmap transferBitmap;
    private ArrayList<ImageData> imageList;
    private RestoreStyle restoreStyle;
    private final String tag;
    private ArrayList<ViewData> viewDataList;
    private int pageIndex;
    private boolean showSave;
    private boolean showIndicator;
    private int gravity;
    /**
     * Optional; when null, start puts no extra for it.
     */
    private ArrayList<Integer> selectedIndexes;
    private int initialPosition;
    /**
     * Not set in the constructor, so both zoom and drag stay false unless setZoomAndDrag is
     * called.
     */
    private boolean enableZoom;
    private boolean enableDrag;
    private boolean showClose;
    private boolean fullScreen;


    /**
     * Defaults are indicator, save and close buttons shown, full screen on and the first page. It
     * also clears the static transfer bitmap, so a bitmap set before creating a builder is lost.
     */
    private ImagePreviewBuilder() {
        this.tag = ImagePreviewBuilder.class.getSimpleName();
        this.restoreStyle = RestoreStyle.DEFAULT;
        this.showIndicator = true;
        this.showSave = true;
        this.pageIndex = 0;
        this.gravity = 49;
        this.showClose = true;
        transferBitmap = null;
        this.fullScreen = true;
    }


    public static Bitmap getTransferBitmap() {
        return transferBitmap;
    }

    
    public static ImagePreviewBuilder newBuilder() {
        return new ImagePreviewBuilder();
    }

    
    /**
     * Call after newBuilder, since creating any later builder resets this to null.
     */
    public static void setTransferBitmap(Bitmap bitmap) {
        transferBitmap = bitmap;
    }

    
    public ImagePreviewBuilder setRestoreStyle(RestoreStyle restoreStyle) {
        this.restoreStyle = restoreStyle;
        return this;
    }

    
    public ImagePreviewBuilder setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
        return this;
    }

    
    
    
    
    
    
    
    /**
     * Must be non-empty when start runs, or no screen opens.
     */
    public ImagePreviewBuilder setImageList(@NonNull ArrayList<ImageData> imageList) {
        this.imageList = imageList;
        return this;
    }

    
    public ImagePreviewBuilder setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    
    /**
     * initialPosition is always sent by start; the index list is sent only when it is non-null.
     */
    public ImagePreviewBuilder setSelection(ArrayList<Integer> selectedIndexes, int initialPosition) {
        this.selectedIndexes = selectedIndexes;
        this.initialPosition = initialPosition;
        return this;
    }

    
    public ImagePreviewBuilder setZoomAndDrag(boolean enableZoom, boolean enableDrag) {
        this.enableZoom = enableZoom;
        this.enableDrag = enableDrag;
        return this;
    }


    
    
    
    
    
    /**
     * Both lists must be non-empty; otherwise only a warning is logged and nothing is launched.
     * animType and showType must be non-null because their ordinal is read.
     */
    public void start(@NonNull Context context, ImagePreviewActivity.IMAGE_PREVIEW_ANIM_TYPE animType, ImagePreviewActivity.ShowType showType) {
        if (this.imageList == null || this.imageList.size() == 0) {
            Log.w(this.tag, StringDecoder.decode(""));
        } else if (this.viewDataList == null || this.viewDataList.size() == 0) {
            Log.w(this.tag, StringDecoder.decode(""));
        } else {

            Intent intent = new Intent(context, ImagePreviewActivity.class);
            // Each extra key comes from StringDecoder, so the receiving side has to read with the
            // same keys.
            intent.putExtra(StringDecoder.decode(""), this.pageIndex);

            // Assigned before launch rather than passed as extras, so later changes to these lists
            // are visible to the activity.
            ImagePreviewActivity.viewDataList = this.viewDataList;
            ImagePreviewActivity.imageList = this.imageList;

            intent.putExtra(StringDecoder.decode(""), this.gravity);
            intent.putExtra(StringDecoder.decode(""), this.restoreStyle);
            intent.putExtra(StringDecoder.decode(""), this.showClose);
            intent.putExtra(StringDecoder.decode(""), this.fullScreen);
            intent.putExtra(StringDecoder.decode(""), this.showIndicator);
            intent.putExtra(StringDecoder.decode(""), this.showSave);
            // Enums are sent as ordinal ints, so reordering the constants of either enum changes
            // the value the receiver maps them back to.
            intent.putExtra(StringDecoder.decode(""), animType.ordinal());
            intent.putExtra(StringDecoder.decode(""), showType.ordinal());
            intent.putExtra(StringDecoder.decode(""), this.initialPosition);
            if (this.selectedIndexes != null) {
                intent.putExtra(StringDecoder.decode(""), this.selectedIndexes);
            }
            intent.putExtra(StringDecoder.decode(""), this.enableZoom);
            intent.putExtra(StringDecoder.decode(""), this.enableDrag);
            // From an Activity the launch uses request code 30303 so a result can come back; any
            // other context starts it with no result.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, 30303);
            } else {
                context.startActivity(intent);
            }
        }
    }

    
    
    
    
    public ImagePreviewBuilder setShowIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
        return this;
    }

    
    
    
    
    
    
    
    /**
     * Must be non-empty when start runs, together with the image list.
     */
    public ImagePreviewBuilder setViewDataList(@NonNull ArrayList<ViewData> viewDataList) {
        this.viewDataList = viewDataList;
        return this;
    }
}
