/*
 * Fetches the server dictionary once for any number of waiting callers. Each load registers its
 * listener, and only a call made while no request is in flight sends one. A response with a body
 * updates Dictionary.current and hands its content to the listeners. A null body or a network
 * failure reports an error instead. reset then clears the listeners and the flag, so the next load
 * sends a new request.
 */
package cn.galnotia.draw.helper;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.R;
import cn.galnotia.draw.api.ContentApi;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.common.Dictionary;
import cn.galnotia.draw.managers.HttpServiceManager;
import cn.galnotia.draw.model.result.DictionaryResult;
import cn.galnotia.draw.utils.ResourceHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DictionaryLoader extends ResultNotifier {
    private static DictionaryLoader instance;

    public static DictionaryLoader getInstance() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each creating an instance.
        if (instance == null) {
            synchronized (DictionaryLoader.class) {
                if (instance == null) {
                    instance = new DictionaryLoader();
                }
            }
        }
        return instance;
    }

    public void load(Listener listener) {
        addListener(listener);
        // A caller that arrives during a request is only queued, and the pending callback notifies
        // it.
        if (this.loading) {
            return;
        }
        this.loading = true;
        // CommonHelper.loginUser must be non-null here.
        int uid = CommonHelper.loginUser.getId();
        String verName = com.vondear.rxtools.RxAppTool.getAppVersionName(DrawApplication.getInstance());
        HttpServiceManager.getInstance().createApi(ContentApi.class).getDictionary(uid, verName, CommonHelper.deviceId).enqueue(new Callback<DictionaryResult>() {
            @Override
            public void onFailure(Call<DictionaryResult> call, Throwable t) {
                // A failure passes a null message, so listeners must accept null.
                DictionaryLoader.this.notifyError(null);
                DictionaryLoader.this.reset();
            }

            @Override
            public void onResponse(Call<DictionaryResult> call, Response<DictionaryResult> response) {
                if (response.body() != null) {
                    DictionaryResult body = response.body();
                    Dictionary.current.update(body);
                    String msg = Dictionary.current.getContent();
                    DictionaryLoader.this.notifySuccess(msg);
                } else {
                    DictionaryLoader.this.notifyError(ResourceHelper.getString(R.string.server_error));
                }
                // This runs after notifying, because clearing the list first would leave no
                // listeners to notify.
                DictionaryLoader.this.reset();
            }
        });
    }
}
