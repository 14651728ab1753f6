package cn.galnotia.draw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import androidx.appcompat.app.AppCompatActivity;

import app.update.UpdateInfo;
import appupdate.lib.plugin.core.UpdateTask;
import cn.galnotia.draw.R;
import cn.galnotia.draw.TestApp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppUpdateHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private int installedVersion() throws Exception {
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    private UpdateInfo info(int versionCode, boolean forced) {
        UpdateInfo info = new UpdateInfo();
        info.setVersionCode(versionCode);
        info.setVersionName("v" + versionCode);
        info.setUpdateContent("fixes");
        info.setForced(forced);
        info.setIgnore(true);
        return info;
    }

    @Test
    public void newerServerVersionIsAnUpdateAndTheSameOneIsNot() throws Exception {
        AppUpdateHelper.VersionChecker checker = new AppUpdateHelper().new VersionChecker();
        assertTrue(checker.check(info(installedVersion() + 1, false)));
        assertFalse(checker.check(info(installedVersion(), false)));
    }

    @Test
    public void ignoredVersionIsSkippedUnlessForcedOrCheckedByHand() throws Exception {
        AppUpdateHelper helper = new AppUpdateHelper();
        UpdateInfo newer = info(installedVersion() + 2, false);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        activity.setTheme(R.style.AppTheme);
        AppUpdateHelper.UpdateDialogProvider provider = helper.new UpdateDialogProvider();
        provider.attach(UpdateTask.create(), newer);
        Dialog dialog = provider.create(activity);
        dialog.show();
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(helper.new VersionChecker().check(newer));
        assertTrue(helper.new VersionChecker().check(info(installedVersion() + 2, true)));
        helper.setHonorIgnoreList(false);
        assertTrue(helper.new VersionChecker().check(newer));
    }

    @Test
    public void apkIsInstalledThroughTheFileProviderOnlyWhenSignedLikeThisApp() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        Signature own = new Signature(new byte[] {1, 2, 3});
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {own};
        File apk = new File(app.getCacheDir(), "update.apk");
        assertTrue(apk.createNewFile());
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature(new byte[] {9})};
        pm.setPackageArchiveInfo(apk.getPath(), archive);
        new AppUpdateHelper.ApkInstaller().install(app, apk.getPath(), info(installedVersion() + 1, false));
        assertNull(shadowOf(app).getNextStartedActivity());

        archive.signatures = new Signature[] {own};
        new AppUpdateHelper.ApkInstaller().install(app, apk.getPath(), info(installedVersion() + 1, false));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals(app.getPackageName(), intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
