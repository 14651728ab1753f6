package cn.galnotia.draw;

import cn.galnotia.draw.common.AppSettings;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.model.LoginUser;
import cn.galnotia.draw.utils.JsonUtils;
import cn.galnotia.draw.utils.ToastHelper;

/**
 * The app for tests: DrawApplication.onCreate stops at the hidden charset of RequestParamInterceptor
 * (HttpServiceManager), so this runs the rest of its set-up and what FlashActivity does before the
 * main screen (a guest user, the screen size, the initialized flag).
 */
public class TestApp extends DrawApplication {

    @Override
    public void onCreate() {
        JsonUtils.configureMapper();
        ToastHelper.init(this);
        AppSettings.getInstance().loadSettings();
        LoginUser user = new LoginUser();
        user.setId(-1);
        CommonHelper.loginUser = user;
        CommonHelper.screenWidth = getResources().getDisplayMetrics().widthPixels;
        CommonHelper.screenHeight = getResources().getDisplayMetrics().heightPixels;
        initialized = true;
    }
}
