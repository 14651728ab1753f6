/*
 * Plays back a drawing's recorded strokes in a PaintView and lets the user pause, resume, change
 * speed and mode, and export the frame. initData picks the source. It is either a local draft
 * handed over in the static sharedDrawInfo, or a remote work whose zip is downloaded on a
 * background executor and unzipped into a cache folder tracked by PaintDbManager records, with the
 * cache trimmed above 200 MB. Both paths end by calling paintView.notifyDownloadEnd. Saving runs
 * captureAndSave, whose CaptureCallback, ToastRunnable and ClearLoadingRunnable share the
 * savingInProgress flag and saveDialog with this activity.
 */
package cn.galnotia.draw.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.api.FileDownloadApi;
import cn.galnotia.draw.R;
import cn.galnotia.draw.activityBundles.ReplayPaintBundle;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.managers.HttpServiceManager;
import cn.galnotia.draw.managers.PaintDbManager;
import cn.galnotia.draw.model.Picture;
import cn.galnotia.draw.model.ReplayCache;
import cn.galnotia.draw.model.result.user.BaseUser;
import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.paint.manager.EncodeListener;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.PaintVariables;
import cn.galnotia.draw.paint.utils.ClockHelper;
import cn.galnotia.draw.theme.MaskShowSetter;
import cn.galnotia.draw.utils.AppPreferences;
import cn.galnotia.draw.utils.BackgroundExecutor;
import cn.galnotia.draw.utils.DialogUtils;
import cn.galnotia.draw.utils.FileHelper;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.ToastHelper;
import cn.galnotia.draw.utils.network.ProgressResponseBody;
import cn.galnotia.draw.view.MaskImageView;
import cn.galnotia.draw.view.ReplayOptView;
import cn.galnotia.draw.view.WaterMarkView;
import cn.galnotia.draw.view.paint.ExportPictureView;
import cn.sharesdk.framework.Platform;

import com.vondear.rxtools.RxFileTool;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Response;

public class ReplayActivity extends BaseActivity implements View.OnClickListener, ReplayOptView.OnReplayOptionListener, ExportPictureView.ExportListener, EasyPermissions.PermissionCallbacks {

    static {StringDecoder.decode("");}

    TextView backButton, speedButton, pauseButton, playButton, normalModeButton, strengthenModeButton;
    View clickView;
    PaintView paintView;
    ProgressBar replayProgress;
    WaterMarkView waterMarkView;
    View bottomView;
    //变速率
    private int speedMultiplier = 1;
    //最大速率
    private int maxSpeed = 32;
    /**
     * Set from an intent extra in initData. When true, the watermark gets a decoded string in
     * place of the uploader's real name.
     */
    private boolean fromOwnWork = false;
    /**
     * Must be set by the caller before a LOCAL replay starts, since initData dereferences it
     * without a null check; finish clears it.
     */
    public static DrawInfo sharedDrawInfo;
    private ProgressDialog loadingDialog;
    /**
     * Set when the loading dialog is cancelled. The download task polls it between steps and
     * returns early.
     */
    boolean canceled = false;
    /**
     * Held so the cancel listener can abort the blocking download; it is assigned on the
     * background thread just before execute.
     */
    private Call<ResponseBody> downloadCall;
    /**
     * Guards captureAndSave against overlapping saves. ClearLoadingRunnable clears it on success
     * and ToastRunnable clears it on failure.
     */
    boolean savingInProgress = false;
    /**
     * One dialog per save sequence: it stays open across the reduced-size retry and is nulled by
     * dismissSaveDialog.
     */
    private ProgressDialog saveDialog;

    /**
     * Nulls the field so the next save creates a fresh dialog instead of reusing a dismissed one.
     */
    final void dismissSaveDialog() {
        if (saveDialog != null) {
            saveDialog.dismiss();
            saveDialog = null;
        }
    }

    /**
     * 根据当前配置截取图片
     * @param fullResolution 是否使用真实分辨率，否则按照内存情况做一定的压缩
     */
    final void captureAndSave(final boolean fullResolution, final int in_alpha, final int in_format) {
        // A second request while a capture or save is pending is dropped, not queued.
        if (savingInProgress) {
            return;
        }
        savingInProgress = true;
        // On the reduced-size retry from ToastRunnable, the dialog from the first attempt is still
        // showing, so no second one is created.
        if (saveDialog == null) {
            DialogUtils.ProgressOptions progressOptions = new DialogUtils.ProgressOptions();
            progressOptions.setMessage(ResourceHelper.getString(R.string.save_to_album_words_msg));
            progressOptions.setCancelable(false);
            progressOptions.setCanceledOnTouchOutside(false);
            saveDialog = DialogUtils.showProgressDialog(this, progressOptions);
            saveDialog.show();
        }
        int width, height;
        if (fullResolution) {
            width = paintView.getmWidth();
            height = paintView.getmHeight();
        } else {
            // Each side is scaled by the square root, so the pixel count shrinks by the memory
            // ratio. For example, a 2000x1000 canvas needs 8,000,000 bytes plus a 4,000,000-byte
            // buffer. Times 1.5 that is 18,000,000, so a 4,500,000-byte budget gives sqrt(0.25) =
            // 0.5 and a 1000x500 capture.
            int allocate = 4 * 500 * paintView.getmWidth(); //缓冲的内存占用
            long free = ClockHelper.getMemoryBudget();
            //原画布大小
            int bitmapSize = 4 * paintView.getmWidth() * paintView.getmHeight();
            // 1.5 为预留空间
            float ratio = (float)Math.sqrt(free / (1.5f * (bitmapSize + allocate)));
            // When the budget would allow more than full size, this path still shrinks each side
            // to about 0.707, which halves the pixel count.
            if (ratio > 1) {
                ratio = (float) Math.sqrt(0.5f);
            }
            width = (int)(paintView.getmWidth() * ratio);
            height = (int)(paintView.getmHeight() * ratio);
        }
        // The first argument is the capture's byte size at four bytes per pixel, and format 0 sets
        // the second flag. The callback carries fullResolution so that a failure can fall back.
        paintView.captureBitmap(width * height * 4, in_format == 0, false, new CaptureCallback(this, in_format, in_alpha, fullResolution));
    }

    /**
     * Swaps the play and pause buttons so that only the one that applies is shown.
     */
    private void pausePlayback() {
        paintView.pauseReplay();
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
    }

    private void resumePlayback() {
        // Resuming restarts the progress bar at 0, and later onProgress callbacks fill it again.
        replayProgress.setProgress(0);
        paintView.resumeReplay();
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Request code 1 pairs with the storage-write rationale dialog; other codes are ignored.
        if (requestCode == 1) {
            DialogUtils.showPermissionDialog(this, perms, ResourceHelper.getString(R.string.sd_write_permission_rational));
        }
    }

    @Override
    public void onFormatSelected(int format) {

    }

    @Override
    public void onExport(int in_alpha, int in_format, Platform in_platform, boolean in_smallBoy) {
        // Export always starts at full resolution, and ToastRunnable retries a failed non-PSD
        // capture or save at a smaller size.
        captureAndSave(true, in_alpha, in_format);
    }

    @Override
    public void onSaveAlbum() {
        requestSave();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Granting request 1 returns to requestSave, the same entry point the album button uses.
        if (requestCode == 1) {
            requestSave();
        }
    }

    @Override
    public void bindListener() {

        // All buttons, the paint view and both backdrop views share onClick, which dispatches on
        // the view id.
        backButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        normalModeButton.setOnClickListener(this);
        strengthenModeButton.setOnClickListener(this);
        paintView.setOnClickListener(this);
        clickView.setOnClickListener(this);
        bottomView.setOnClickListener(this);

        // Each callback posts its view changes through runOnUiThread, so views are touched only on
        // the UI thread whichever thread calls it.
        paintView.setOnReplayListener(new EncodeListener.ReplayListener() {
            @Override
            public void onProgress(final int in_progress) {
                runOnUiThread(() -> replayProgress.setProgress(in_progress));
            }

            @Override
            public void onFinished() {
                runOnUiThread(() -> {
                    // At the end the bar is pinned to 100, the controls are shown and play
                    // replaces pause, so pressing play restarts through resumePlayback.
                    replayProgress.setProgress(100);
                    bottomView.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                });
                // Called outside the posted block, so it runs on whatever thread delivered
                // onFinished.
                paintView.requestRenderForce();
            }
        });
    }

    @Override
    public void onScaleConfirmed(float in_scale) {
        // The replay manager can be null, and in that case the chosen scale is dropped.
        EncodeListener listener = paintView.getReplayManager();
        if (listener != null) {
            listener.setPlaybackScale(in_scale);
        }
    }

    @Override
    public void finish() {
        // Clears the static draw info so a finished replay no longer holds it, and disposes the
        // paint view; onDestroy disposes it again.
        super.finish();
        sharedDrawInfo = null;
        paintView.dispose(true);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Intent in = getIntent();
        Bundle bundle = in.getBundleExtra(StringDecoder.decode(""));
        ReplayPaintBundle activityBundle = new ReplayPaintBundle();
        // fromBundle fills the bundle object from the intent's nested Bundle, and prepare runs
        // after the work id and VIP flag have been read.
        activityBundle.fromBundle(bundle);
        //是否是自己的画
        fromOwnWork = in.getBooleanExtra(StringDecoder.decode(""), false);
        PaintVariables paintVariables = new PaintVariables();
        paintVariables.setWorkId(activityBundle.getWorkId());
        paintVariables.setVip(activityBundle.isVip());
        activityBundle.prepare();
        // LOCAL replays a draft already in memory: load mode 4, multiplayer when its room id is
        // positive, no picture, and notifyDownloadEnd at once because nothing is fetched.
        if (activityBundle.getReplayType() == ReplayPaintBundle.ReplayType.LOCAL) {
            paintVariables.setLoadMode(4);
            if(sharedDrawInfo.getExportDraftInfo().getRoomId() > 0)
                paintVariables.setMultiPlayer(true);
            paintView.setPaintVariables(paintVariables);
            paintView.setDrawInfo(sharedDrawInfo);
            paintView.setPicture(null);
            waterMarkView.setVisibility(View.GONE);
            paintView.notifyDownloadEnd();
        } else if (activityBundle.getReplayType() == ReplayPaintBundle.ReplayType.REMOTE) {
            // REMOTE uses load mode 3 together with the bundle's multiplayer flag and picture, and
            // sets no draw info.
            paintVariables.setLoadMode(3);
            paintVariables.setMultiPlayer(activityBundle.isMultiPlayer());
            Picture picture = activityBundle.getPicture();
            BaseUser baseUser = activityBundle.getUser();
            paintView.setPaintVariables(paintVariables);
            paintView.setDrawInfo(null);
            paintView.setPicture(picture);

            // The watermark is hidden here, even though its app name, author and 0.5 alpha are set
            // below.
            waterMarkView.setVisibility(View.GONE);
            String pictureCacheDir = FileHelper.getPictureCacheDir(picture);
            waterMarkView.setAppName(StringDecoder.decode(""));
            // Other people's works credit the uploader's real name, while the user's own work gets
            // a decoded string instead.
            if (!fromOwnWork){
                waterMarkView.setAutherName(baseUser.getRealName());
            } else {
                waterMarkView.setAutherName(StringDecoder.decode(""));
            }
            waterMarkView.setAlpha(0.5f);

            long size = 0;
            boolean shouldDownload = true;
            final String target = pictureCacheDir + StringDecoder.decode("");
            // the folder the work is unzipped to: the draft PaintView replays
            paintVariables.setPicPath(target);
            // An existing folder is kept only when a ReplayCache record exists and its stored
            // length equals the folder's size on disk. A size mismatch or a missing record deletes
            // the folder and forces a fresh download.
            if (new File(target).exists()) {
                //获取本地信息
                ReplayCache replayCache = PaintDbManager.getInstance().getReplayCache(target);
                if (replayCache != null) {
                    long fileSize = RxFileTool.getFileAllSize(target);
                    if(replayCache.getFileLength() != fileSize){
                        FileHelper.deleteFile(target);
                    } else {
                        shouldDownload = false;
                    }
                    size = replayCache.getFileLength();
                } else {
                    FileHelper.deleteFile(target);
                }
            }
            // On a hit, the record is saved again with the current time and the same length, and
            // replay starts without any dialog.
            if (!shouldDownload) {
                //命中缓存
                ReplayCache replayCache = new ReplayCache();
                replayCache.setFilePath(target);
                replayCache.setCreateTime(System.currentTimeMillis() + "");
                replayCache.setFileLength(size);
                PaintDbManager.getInstance().saveReplayCache(replayCache);
                CommonHelper.loginUser.isSelf(baseUser);
                paintView.notifyDownloadEnd();
                return ;
            }
            // Any base loading dialog already showing is closed before the cancelable download
            // dialog opens.
            dismissBaseLoadingDialog();
            loadingDialog = showBaseLoadingDialog(false, true, StringDecoder.decode(""));
            // Cancelling aborts the in-flight call, raises canceled so the background task stops
            // at its next check, and closes the activity.
            loadingDialog.setOnCancelListener(dialogInterface -> {
                if (downloadCall != null && !downloadCall.isCanceled()) {
                    downloadCall.cancel();
                    downloadCall = null;
                }
                ReplayActivity.this.canceled = true;
                ReplayActivity.this.finish();
            });
            // Progress is shown as a whole percent of contentLength, so 512 KB read of 2 MB shows
            // 25. Updates that arrive after a cancel are skipped.
            final ProgressResponseBody.ProgressListener progressListener = (bytesRead, contentLength, done) -> runOnUiThread(() -> {
                if (ReplayActivity.this.loadingDialog != null && !ReplayActivity.this.canceled) {
                    String string = String.format(ResourceHelper.getString(R.string.replay_loading_hint), (int)((bytesRead * 1f / contentLength * 100)), FileHelper.formatSize(contentLength));
                    loadingDialog.setMessage(string);
                }

            });
            BackgroundExecutor.INSTANCE.execute(() -> {
                try {
                    // The call is stored before execute so the cancel listener can abort it, and
                    // execute blocks this background thread.
                    Response<ResponseBody> response = (downloadCall = HttpServiceManager.createService(FileDownloadApi.class, HttpServiceManager.buildRetrofit(progressListener)).downloadFile(picture.getFilePath())).execute();
                    if (canceled) {
                        return;
                    }
                    // The body is written to pictureCacheDir, unzipped into target, and then the
                    // zip is deleted, with a cancel check after each step.
                    FileHelper.writeResponseBody(response.body(), pictureCacheDir);
                    if (canceled) {
                        return;
                    }
                    com.vondear.rxtools.RxZipTool.unzipFile(pictureCacheDir, target);
                    FileHelper.deleteFile(pictureCacheDir);
                    if (canceled) {
                        return;
                    }
                    //不允许超过200M
                    if (RxFileTool.getFileAllSize(FileHelper.getCacheRootDir()) > 200 * 1024 * 1024) {
                        // Runs when the cache root is over 200 * 1024 * 1024 = 209,715,200 bytes.
                        // Records are deleted in the order getReplayCaches returns them, skipping
                        // the folder just unzipped, and the loop stops once the root is at or
                        // under the limit. It can end still over the limit if only the new folder
                        // is left.
                        ArrayList<ReplayCache> replayCaches = PaintDbManager.getInstance().getReplayCaches();
                        //迭代从表头开始删除
                        for (int i = 0; i < replayCaches.size(); i++) {
                            if (canceled) {
                                return;
                            }
                            ReplayCache cache = replayCaches.get(i);
                            if (!cache.getFilePath().equals(target)) {
                                FileHelper.deleteFile(cache.getFilePath());
                                PaintDbManager.getInstance().deleteReplayCache(cache);
                                if (RxFileTool.getFileAllSize(FileHelper.getCacheRootDir()) <= 200 * 1024 * 1024) {
                                    break;
                                }
                            }
                        }
                    }
                    if (canceled) {
                        return;
                    }
                    // The record stores the unzipped folder's size, which the cache check compares
                    // against the next time the work is opened.
                    ReplayCache replayCache = new ReplayCache();
                    replayCache.setFilePath(target);
                    replayCache.setCreateTime(System.currentTimeMillis() + "");
                    replayCache.setFileLength(RxFileTool.getFileAllSize(target));
                    PaintDbManager.getInstance().saveReplayCache(replayCache);
                    runOnUiThread(new UserSelfCheckRunnable(ReplayActivity.this, baseUser));
                    if (!canceled) {
                        // Replay starts only if the user has not cancelled while the record was
                        // being written.
                        paintView.notifyDownloadEnd();
                    }
                } catch (SocketException e) {
                    // A socket failure, which can also come from the cancel listener aborting the
                    // call, shows an error only when not cancelled and leaves the activity open.
                    e.printStackTrace();
                    if (!canceled) {
                        ToastHelper.showToast(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
                    }
                } catch (Exception e) {
                    // Any other failure shows an error and closes the activity.
                    e.printStackTrace();
                    ToastHelper.showToast(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
                    finish();
                } finally {
                    // Runs on every exit, including the early returns after a cancel.
                    dismissBaseLoadingDialog();
                }
            });
        }
    }

    @Override
    public void initView() {
        backButton = findViewById(R.id.back_btn);
        paintView = findViewById(R.id.replay_paintview);
        clickView = findViewById(R.id.clickview);
        pauseButton = findViewById(R.id.pause_btn);
        playButton = findViewById(R.id.play_btn);
        speedButton = findViewById(R.id.speed_btn);
        normalModeButton = findViewById(R.id.normal_mode);
        strengthenModeButton = findViewById(R.id.strengthen_mode);
        replayProgress = findViewById(R.id.replay_progress);
        // Disabled so the user cannot drag it; the 0 to 100 range matches the 100 set when replay
        // finishes.
        replayProgress.setEnabled(false);
        replayProgress.setMax(100);
        replayProgress.setProgress(0);
        bottomView = findViewById(R.id.replay_bottom_view);
        waterMarkView = findViewById(R.id.watermarkview);

        MaskImageView maskImageView = findViewById(R.id.replay_mask);
        // The mask's visibility follows the show_mask attribute of the theme chosen for the
        // current UI mode.
        new MaskShowSetter(maskImageView, cn.galnotia.draw.R.attr.show_mask).applyTheme(getTheme(), getThemeIdByUiMode(AppPreferences.getUiMode()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.clickview:
                if (bottomView.getVisibility() == View.VISIBLE){
                    bottomView.setVisibility(View.GONE);
                } else {
                    bottomView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.pause_btn:
                pausePlayback();
                break;
            case R.id.play_btn:
                resumePlayback();
                break;
            case R.id.speed_btn:
                // Doubling cycles through 1, 2, 4, 8, 16 and 32; the next step, 64, exceeds
                // maxSpeed and wraps back to 1.
                speedMultiplier = speedMultiplier * 2;
                if (speedMultiplier > maxSpeed)
                    speedMultiplier = 1;
                paintView.speedReplay(speedMultiplier);
                speedButton.setText(StringDecoder.decode("") + speedMultiplier + "");
                break;
            case R.id.normal_mode:
                // The visible button is the mode to switch to: choosing normal hides its own
                // button and shows the strengthen one, and the reverse holds for strengthen.
                normalModeButton.setVisibility(View.GONE);
                strengthenModeButton.setVisibility(View.VISIBLE);
                paintView.setReplayMode(PaintView.REPLAY_MODE.NORMAL);
                break;
            case R.id.strengthen_mode:
                normalModeButton.setVisibility(View.VISIBLE);
                strengthenModeButton.setVisibility(View.GONE);
                paintView.setReplayMode(PaintView.REPLAY_MODE.STRENGTHEN);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposed here as well as in finish, so the view is released even when the activity is
        // destroyed without going through finish.
        paintView.dispose(true);
        dismissBaseLoadingDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing is forwarded to the paint view, and onResume forwards resuming, so the view
        // follows the activity's lifecycle.
        paintView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paintView.onResume();
    }

    @Override
    protected void setActiContentView() {
        setContentView(R.layout.activity_replay);
    }

    public void requestSave() {
    }

    @Override
    protected boolean isStatusBarTranslucent() {
        return true;
    }
}
