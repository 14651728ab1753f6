/*
 * Builds one zoomable preview page per ImageData for a ViewPager. Each page holds a subsampling
 * zoom view, a plain image view for GIFs, a progress view and a watermark. instantiateItem
 * inflates the page, tags it with its position, records it in views and wires tap detection, then
 * loadImage takes one of two paths. Local files are decoded straight through Glide at a capped
 * pixel count. Remote images are first downloaded to a file. On both paths, non-GIF images get a
 * fitting scale worked out from viewWidth, viewHeight and the image's long-image type, while GIFs
 * go to the plain view. setSelectedPosition works with getItemPosition to force one page to be
 * rebuilt.
 */
package cn.galnotia.draw.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.PagerAdapter;

import cn.galnotia.draw.R;
import cn.galnotia.draw.paint.export.GifCompressor;
import cn.galnotia.draw.utils.GlideUtil;
import cn.galnotia.draw.utils.ImageUtils;
import cn.galnotia.draw.utils.ImageUtils.LongImgType;
import cn.galnotia.draw.utils.MultiFolderDiskLruCacheWrapper;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.view.WaterMarkView;
import cn.galnotia.draw.view.photoview.ImageData;
import cn.galnotia.draw.view.photoview.PhotoViewCallbacks;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.ArrayList;

public class ImagePreviewAdapter extends PagerAdapter {
    /**
     * Source list for the pages. When it is null, getCount reports zero and instantiateItem
     * returns null.
     */
    private ArrayList<ImageData> images;
    private Context context;
    private int initialPosition;
    private PhotoViewCallbacks.OnPhotoTapListener tapListener;
    /**
     * -1 means no page is pending a rebuild. setSelectedPosition sets it, and getItemPosition
     * consumes it once.
     */
    private int selectedPosition = -1;
    private PreviewListener listener;
    /**
     * Every page view currently instantiated, each tagged with its adapter position.
     * instantiateItem adds to it and destroyItem removes from it.
     */
    private ArrayList<View> views;
    /**
     * Viewport size used as the fitting target when scales are computed in loadImage.
     */
    private int viewWidth;
    private int viewHeight;

    public interface PreviewListener {
    }

    public ImagePreviewAdapter(ArrayList<ImageData> images, Context context,
                               int initialPosition,
                               PhotoViewCallbacks.OnPhotoTapListener tapListener,
                               PreviewListener listener,
                               int viewWidth, int viewHeight) {
        this.images = images;
        this.context = context;
        this.initialPosition = initialPosition;
        this.tapListener = tapListener;
        this.listener = listener;
        views = new ArrayList<>();
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    @Override
    public int getCount() {
        return images != null ? images.size() : 0;
    }

    /**
     * Linear search over the live pages by tag. Returns null when no live page carries that
     * position.
     */
    public SubsamplingScaleImageView getPageImageView(int position) {
        for (View v : views) {
            // Each view in the list got an Integer tag in instantiateItem, so the cast holds and
            // the unboxed value compares by number.
            if ((Integer) v.getTag() == position) {
                return v.findViewById(R.id.photoVi_item_imgViewer);
            }
        }
        return null;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // 选中位置的页面需要重新创建
        if ((Integer) ((View) object).getTag() == selectedPosition) {
            selectedPosition = -1;
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {
        if (images != null) {
            // Inflated without a parent, because the page is attached to the pager container only
            // after loading has been started.
            View view = LayoutInflater.from(context).inflate(R.layout.item_image_viewer, null);
            // This tag is what getItemPosition and getPageImageView match against.
            view.setTag(position);
            views.add(view);

            AppCompatImageView iv = view.findViewById(R.id.photo_iv);
            final SubsamplingScaleImageView imageView = view.findViewById(R.id.photoVi_item_imgViewer);
            // With the custom scale type, setMinScale controls zoom-out. The 0.75 to 2.0 range is
            // only a starting point: loadImage replaces it once the image size is known.
            imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
            imageView.setMinScale(0.75f);
            imageView.setMaxScale(2.0f);
            // onSingleTapConfirmed fires only when no second tap follows. The listener always
            // receives 0, 0 rather than the touch coordinates.
            final GestureDetector detector =
                    new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e) {
                            if (tapListener != null) {
                                tapListener.onPhotoTap(imageView, 0, 0);
                            }
                            return true;
                        }
                    });
            View.OnTouchListener touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Both image views share this listener, so a tap on either page view reaches
                    // tapListener. The detector's return value decides whether the view's own
                    // touch handling also sees the event.
                    return detector.onTouchEvent(event);
                }
            };
            imageView.setOnTouchListener(touchListener);
            iv.setOnTouchListener(touchListener);
            View proLy = view.findViewById(R.id.proBar_item_imgViewer);
            ImageData data = images.get(position);
            WaterMarkView wmv = view.findViewById(R.id.watermarkview);
            // The full path is preferred, and the thumbnail path is used only when path is null.
            String imgPath = data.path != null ? data.path : data.thumbPath;
            loadImage(data, position, imgPath, imageView, iv, proLy, wmv, data.name, data.isLocal, data.isDownloaded);
            container.addView(view);
            return view;
        } else {
            return null;
        }
    }

    /**
     * 加载图片
     */
    @SuppressLint("CheckResult")
    private void loadImage(final ImageData data, final int position, String imgPath, final SubsamplingScaleImageView imageView,
                           AppCompatImageView gifImageView, View proLy, WaterMarkView wmv, String name, boolean isLocal,
                           boolean isDownloaded) {
        // A GlideException from GlideUtil is only printed, which leaves the page attached without
        // an image.
        try {
            if (isLocal) {
                // A local file needs no download, so the progress view is hidden before any
                // loading starts.
                proLy.setVisibility(View.GONE);
                if (position == initialPosition) {
                }
                // The watermark appears only when a name is present, at half opacity, showing the
                // app name and the author name.
                if (name != null) {
                    wmv.setAppName(ResourceHelper.getString(R.string.xm_app_name));
                    wmv.setAutherName(name);
                    wmv.setAlpha(0.5f);
                    wmv.setVisibility(View.VISIBLE);
                }else {
                    wmv.setVisibility(View.GONE);
                }
                // The size is read as width then height. If either is not positive, nothing is
                // loaded into either view.
                int[] size = ImageUtils.getImageSize(imgPath);
                if (size[0] > 0 && size[1] > 0) {
                    int imgWidth = size[0], imgHeight = size[1];
                    int localImgSize = imgWidth * imgHeight;
                    int w, h;
                    // 限制本地预览图的像素数不超过400万
                    if (localImgSize > 4 * 1000000) {
                        float rate = (float) Math.sqrt(4 * 1000000f / localImgSize);
                        w = (int) (imgWidth * rate);
                        h = (int) (imgHeight * rate);
                    } else {
                        w = imgWidth;
                        h = imgHeight;
                    }
                    RequestOptions options = new RequestOptions();
                    // override makes Glide decode at w×h. Skipping the memory cache means every
                    // page instantiation decodes again, while the disk cache keeps both the source
                    // and the resized result.
                    options.override(w, h).skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    File file = new File(imgPath);

                    // A GIF is shown animated in the plain view and the zoom view is hidden, so no
                    // custom scale is applied to it.
                    if (GifCompressor.isGifFile(file)) { // gif时加载gif
                        try {
                            GlideUtil
                                    .withContext(context)
                                    .asGif()
                                    .load(file)
                                    .apply(options)
                                    .into(gifImageView);
                        } catch (GlideUtil.GlideException e) {
                            e.printStackTrace();
                        }
                        gifImageView.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);
                    } else {
                        GlideUtil.withContext(context)
                                .asBitmap()
                                .load(imgPath)
                                .apply(options)
                                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        // The scale is based on the decoded bitmap, which is
                                        // already capped. For a NORMAL 2000×1000 bitmap in a
                                        // 1080×1920 viewport, scale = min(0.54, 1.92) = 0.54, so
                                        // the whole image fits. For WIDE and the remaining type,
                                        // only one axis is fitted and the result is capped at 1,
                                        // so the image is never enlarged.
                                        int bWidth = resource.getWidth();
                                        int bHeight = resource.getHeight();
                                        // 获取当前图片是否是长图
                                        float scale;
                                        LongImgType type = ImageUtils.getLongImgType(bWidth, bHeight);
                                        if (type == LongImgType.NORMAL) {
                                            scale = Math.min(viewWidth * 1.0f / bWidth, viewHeight * 1.0f / bHeight);
                                        } else if (type == LongImgType.WIDE) {
                                            scale = Math.min(viewWidth * 1.0f / bWidth, 1.0f);
                                        } else {
                                            scale = Math.min(viewHeight * 1.0f / bHeight, 1.0f);
                                        }
                                        // Zoom runs from the fitted scale up to three times it,
                                        // for example 0.54 to 1.62. The initial state uses that
                                        // same scale, the point (0,0) and no rotation.
                                        float maxScale = scale * 3;
                                        imageView.setMaxScale(maxScale);
                                        imageView.setMinScale(scale);
                                        imageView.setImage(ImageSource.bitmap(resource), new ImageViewState(scale, new PointF(0, 0),
                                                SubsamplingScaleImageView.ORIENTATION_0));
                                    }
                                });
                        // Visibility is switched as soon as the request is issued, before the
                        // bitmap arrives.
                        imageView.setVisibility(View.VISIBLE);
                        gifImageView.setVisibility(View.GONE);
                    }
                }
            } else {
                // The progress view stays visible until the download callback runs, and the
                // watermark waits for it too.
                wmv.setVisibility(View.GONE);
                RequestOptions options = new RequestOptions();
                options.skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                // downloadOnly fetches the source file into Glide's disk cache and hands back the
                // File, without decoding it.
                com.bumptech.glide.RequestBuilder builder = GlideUtil.withContext(context)
                        .load(imgPath)
                        .apply(options);
                // The signature becomes part of Glide's cache key, so the same path maps to a
                // different cache entry depending on isDownloaded.
                if (isDownloaded) {
                    // 已下载的图片附加对应的缓存key
                    builder.signature(new MultiFolderDiskLruCacheWrapper.CacheKey(imgPath));
                }
                builder.downloadOnly(new com.bumptech.glide.request.target.SimpleTarget<File>()  {
                            @Override
                            public void onResourceReady(@NonNull File resource, @Nullable com.bumptech.glide.request.transition.Transition<? super File> transition) {
                                proLy.setVisibility(View.GONE);
                                if (position == initialPosition && listener != null) {
                                }

                                if (name != null) {
                                    wmv.setAppName(ResourceHelper.getString(R.string.xm_app_name));
                                    wmv.setAutherName(name);
                                    wmv.setAlpha(0.5f);
                                    wmv.setVisibility(View.VISIBLE);
                                }else {
                                    wmv.setVisibility(View.GONE);
                                }
                                // The size is read from the downloaded file. If it cannot be read,
                                // scale stays 1.0 and the 0.75 to 2.0 range from instantiateItem
                                // remains in force.
                                int[] size = ImageUtils.getImageSize(resource.getPath());
                                float scale = 1.0f;
                                if (size[0] > 0 && size[1] > 0) {
                                    int bWidth = size[0], bHeight = size[1];
                                    // 获取当前图片是否是长图
                                    LongImgType type = ImageUtils.getLongImgType(bWidth, bHeight);
                                    if (type == LongImgType.NORMAL) {
                                        scale = Math.min(viewWidth * 1.0f / bWidth, viewHeight * 1.0f / bHeight);
                                    } else if (type == LongImgType.WIDE) {
                                        scale = Math.min(viewWidth * 1.0f / bWidth, 1.0f);
                                    } else {
                                        scale = Math.min(viewHeight * 1.0f / bHeight, 1.0f);
                                    }
                                    float maxScale = scale * 3;
                                    imageView.setMaxScale(maxScale);
                                    imageView.setMinScale(scale);
                                }
                                // GIF detection checks the downloaded file itself, not the
                                // original path.
                                File file = new File(resource.getPath());
                                if (GifCompressor.isGifFile(file)) { // gif时加载gif
                                    // Sets a flag on the shared ImageData entry, so any other
                                    // holder of the same list sees it for GIF pages.
                                    data.isSelected = true;
                                    try {
                                        GlideUtil.withContext(context)
                                                .asGif()
                                                .load(file)
                                                .apply(options)
                                                .into(gifImageView);
                                    } catch (GlideUtil.GlideException e) {
                                        e.printStackTrace();
                                    }
                                    gifImageView.setVisibility(View.VISIBLE);
                                    imageView.setVisibility(View.GONE);
                                } else {
                                    // A non-GIF image is handed over as a file URI, so the zoom
                                    // view decodes from disk and starts at the fitted scale.
                                    imageView.setImage(ImageSource.uri(resource.getPath()), new ImageViewState(scale, new PointF(0, 0),
                                            SubsamplingScaleImageView.ORIENTATION_0));
                                    imageView.setVisibility(View.VISIBLE);
                                    gifImageView.setVisibility(View.GONE);
                                }
                            }
                        });
            }
        } catch (GlideUtil.GlideException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages already created read this field at tap time, so they pick up the new listener without
     * being rebuilt.
     */
    public void setTapListener(PhotoViewCallbacks.OnPhotoTapListener tapListener) {
        this.tapListener = tapListener;
    }

    @Override

    public void destroyItem(ViewGroup container, int position, Object object) {
        // Keeps views in step with the pages the pager holds, so getPageImageView does not return
        // a destroyed page.
        views.remove(object);
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so identity is the
        // match.
        return view == object;
    }


    /**
     * For example, setSelectedPosition(3) makes the next getItemPosition call for the page tagged
     * 3 return POSITION_NONE. That page is then instantiated again and its image reloaded.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        this.notifyDataSetChanged();
    }
}
