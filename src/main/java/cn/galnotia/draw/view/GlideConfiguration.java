/*
 * Sets Glide's app-wide defaults: images decode as ARGB_8888 unless a request says otherwise, and
 * the disk cache is built by the multi-folder cache wrapper's factory.
 */
package cn.galnotia.draw.view;

import android.content.Context;

import cn.galnotia.draw.utils.MultiFolderDiskLruCacheWrapper;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

@GlideModule
public class GlideConfiguration extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

        // 默认以 ARGB_8888 格式解码
        builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888));

        // 使用多目录磁盘缓存
        builder.setDiskCache(new MultiFolderDiskLruCacheWrapper.Factory());
    }


    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from looking for modules declared in the manifest, so only
        // this annotated module configures it.
        return false;
    }
}
