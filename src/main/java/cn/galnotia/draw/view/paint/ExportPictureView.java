/*
 * Dialog that offers export formats as tappable tiles and reports the chosen format through
 * ExportListener before dismissing itself. Callers set ExportOptions, which decide which tiles
 * show, and the listener before the dialog is shown. onCreateView binds and styles the tiles,
 * attaches click handling, prunes old cache files and then applies visibility; when the fragment
 * is recreated without options it closes at once. The file also declares the listener and
 * share-callback contracts used by the follow-up export dialog.
 */
package cn.galnotia.draw.view.paint;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import cn.galnotia.draw.R;
import cn.galnotia.draw.fragments.BaseDialogFragment;
import cn.galnotia.draw.theme.DrawableFactory;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.utils.FileHelper;
import cn.sharesdk.framework.Platform;

import com.scwang.smartrefresh.layout.util.DensityUtil;
import com.vondear.rxtools.RxFileTool;

import java.io.File;

/**
 * 弹出图像导出设置视图
 */
public class ExportPictureView extends BaseDialogFragment implements View.OnClickListener {

    private View pngView;
    private View jpgView;
    private View psdView;
    private View mp4View;
    private View gifView;

    /**
     * Only ever set by the caller and not saved with the fragment, so a fragment recreated by the
     * system starts with this field null.
     */
    private ExportOptions options;
    private ExportListener exportListener;

    private void bindViews(View v) {
        pngView = v.findViewById(R.id.png_format);
        jpgView = v.findViewById(R.id.jpg_format);
        psdView = v.findViewById(R.id.psd_format);
        mp4View = v.findViewById(R.id.mp4_format);
        gifView = v.findViewById(R.id.gif_format);

        // Every tile gets the same 4 dp rounded background, filled with the theme's
        // replied_comment_bg color.
        int radius = DensityUtil.dp2px(4.0F);

        pngView.setBackground(DrawableFactory.createRoundRect(radius, ThemeUtils.resolveContextAttribute(context, R.attr.replied_comment_bg).data));
        jpgView.setBackground(DrawableFactory.createRoundRect(radius, ThemeUtils.resolveContextAttribute(context, R.attr.replied_comment_bg).data));
        psdView.setBackground(DrawableFactory.createRoundRect(radius, ThemeUtils.resolveContextAttribute(context, R.attr.replied_comment_bg).data));
        mp4View.setBackground(DrawableFactory.createRoundRect(radius, ThemeUtils.resolveContextAttribute(context, R.attr.replied_comment_bg).data));
        gifView.setBackground(DrawableFactory.createRoundRect(radius, ThemeUtils.resolveContextAttribute(context, R.attr.replied_comment_bg).data));
    }

    private void setClickListeners() {
        pngView.setOnClickListener(this);
        jpgView.setOnClickListener(this);
        psdView.setOnClickListener(this);
        // The MP4 tile responds to clicks only on API 18 and above; below that, updateVisibility
        // also hides it.
        if (Build.VERSION.SDK_INT >= 18) {
            mp4View.setOnClickListener(this);
        }
        gifView.setOnClickListener(this);

        // 清理缓存
        String cacheFolder = FileHelper.getFolderPath(2);
        // Cache files older than one hour are removed each time the dialog view is created.
        File folder = new File(cacheFolder);
        if (folder.exists()) {
            long currentTime = System.currentTimeMillis();
            // 缓存目录下的文件以时间戳命名
            File[] caches = folder.listFiles();
            if (caches != null) {
                for (File cache : caches) {
                    // The base name is parsed as a millisecond timestamp; names that are not
                    // numbers throw and are skipped by the empty catch.
                    String fileName = FileHelper.getBaseName(cache.getName());
                    try {
                        // 缓存时间大于1小时
                        if (currentTime - Long.valueOf(fileName) > 3600000) {
                            // Example: a file named 1000 checked at time 3,601,001 is 3,600,001 ms
                            // old and is deleted; a file exactly 3,600,000 ms old is kept.
                            RxFileTool.deleteFile(cache);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    private void updateVisibility() {
        pngView.setVisibility(options.png ? View.VISIBLE : View.GONE);
        jpgView.setVisibility(options.jpg ? View.VISIBLE : View.GONE);
        psdView.setVisibility(options.psd ? View.VISIBLE : View.GONE);
        // MP4 needs both its option flag and API 18 or later.
        mp4View.setVisibility(options.mp4 && Build.VERSION.SDK_INT >= 18 ? View.VISIBLE : View.GONE);
        gifView.setVisibility(options.gif ? View.VISIBLE : View.GONE);
    }

    public void setExportListener(ExportListener listener) {
        exportListener = listener;
    }

    public void setExportOptions(ExportOptions options) {
        this.options = options;
    }

    @Override
    public void onClick(View view) {
        // Stays 0 for the PNG tile and for any unmatched id, so 0 means PNG, matching the
        // listener's format codes.
        int format = 0;

        switch (view.getId()) {
            case R.id.jpg_format:
                format = 1;
                break;
            case R.id.psd_format:
                format = 2;
                break;
            case R.id.mp4_format:
                format = 3;
                break;
            case R.id.gif_format:
                format = 4;
                break;
        }

        if (exportListener != null) {
            // The dialog dismisses even without a listener, in which case the choice goes nowhere.
            exportListener.onFormatSelected(format);
        }

        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_export_picture, container, false);
        applyBackground(getDialog().getWindow(), v);

        bindViews(v);
        setClickListeners();
        // updateVisibility reads options without a null check, so it only runs when options were
        // set.
        if (options != null) {
            updateVisibility();
        } else {
            // 被系统重建时没有设置格式选项和导出监听，直接关闭
            dismiss();
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // -2 is WRAP_CONTENT: the width comes from getDialogWidth and the height follows the
        // content.
        getDialog().getWindow().setLayout(getDialogWidth(), -2);
    }

    /**
     * 作品格式选项
     */
    public static class ExportOptions {
        /**
         * Each flag shows one format tile; with every flag false, all tiles are hidden.
         */
        public boolean png;
        public boolean jpg;
        public boolean psd;
        public boolean mp4;
        public boolean gif;
    }

    /**
     * 导出点击回调
     */
    public interface ExportListener {
        /**
         * 选择格式回调
         *
         * @param format 选择格式，0：png，1：jpg，2：psd，3：mp4，4：gif
         */
        void onFormatSelected(int format);

        /**
         * 图像导出类型
         *
         * @param type         导出类型，0：图片，1：保存，2：分享
         * @param contentType  将导出的数据类型，0：png，1：jpg，2：psd， 3：mp4， 4：gif
         * @param platform     非平台分享为null
         * @param forceShare   是否强制分享
         */
        void onExport(int type, int contentType, Platform platform, boolean forceShare);
    }

    /**
     * 平台分享回调
     */
    public interface ShareCallback {
        /**
         * 平台分享回调
         *
         * @param platform 分享平台
         * @param s        分享信息，具体内容由分享的平台决定
         * @param result   分享结果
         */
        void onShareResult(cn.sharesdk.framework.Platform platform, String s,int result);
    }
}
