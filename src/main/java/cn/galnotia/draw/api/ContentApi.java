/*
 * Retrofit endpoints: one page of image sources chosen by pageNo, and the full dictionary,
 * requested with the user id, app version and device id as query parameters.
 */
package cn.galnotia.draw.api;

import cn.galnotia.draw.model.result.DictionaryResult;
import cn.galnotia.draw.model.result.MiaoTuListResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ContentApi {

    @GET("meishi/image_Source/getList?")
    Call<MiaoTuListResult> getImageList(@Query("pageNo") int pageNo);

    @GET("api/dictionary/all")
    Call<DictionaryResult> getDictionary(@Query("userId") int uid, @Query("appVer") String appVer, @Query("deviceId") String deviceId);
}
