/*
 * Packs log files from one log directory into a zip archive, then either shares the zip to QQ
 * through LocalShareUtil or uploads it to OSS. Tapping the zip-crash row opens a bottom sheet with
 * logType 0. Each sheet option sets shareMode and calls packLogs, which reads both fields to pick
 * the source directory, the zip path and the delivery route. The OSS callbacks post messages to
 * the handler. On success it runs deleteCrashLogs for the same logType, and on failure it shows
 * the error text.
 */
package cn.galnotia.draw.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.galnotia.draw.helper.ImageSaver;
import cn.galnotia.draw.R;
import cn.galnotia.draw.common.OssUploader;
import cn.galnotia.draw.utils.FileHelper;
import cn.galnotia.draw.utils.LocalShareUtil;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.ToastHelper;
import cn.galnotia.draw.view.TopBar;

import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.vondear.rxtools.RxZipTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FactoryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read by packLogs: 1 sends the zip to QQ, and any other value (the sheet sets 2) uploads it
     * to OSS.
     */
    private int shareMode = 1; // 1:qq ; 2:oss 上传
    /**
     * Selects which directory packLogs zips and deleteCrashLogs clears; values other than 0 and 1
     * leave the directory path empty, so no files are found and no directory is removed.
     */
    private int logType = 0; // 0: internal ;  1:external logs
    private TopBar topBar;
    private BottomSheetDialog bottomSheetDialog;
    private OssUploader ossUploader;
    private View layoutZipCrash;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * results posted from the OSS callbacks are toasted and acted on there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 561 carries the error text in obj; onFailure never leaves it null, so the format
                // always receives a string.
                case 561:
                    String errMsg = (String) msg.obj;
                    ToastHelper.showToast(String.format(ResourceHelper.getString(R.string.upload_crash_log_error), errMsg), ToastHelper.ToastType.ERROR);
                    break;
                // 562 follows a successful upload: the zip and the log directory for the current
                // logType are removed before the success toast.
                case 562:
                    deleteCrashLogs();
                    ToastHelper.showToast(R.string.upload_success, ToastHelper.ToastType.SUCCESS);
                    break;
            }
        }
    };

    /**
     * Removes the zip at the log file path and then the matching log directory, both chosen by
     * logType; an empty directory path skips the directory step.
     */
    private void deleteCrashLogs() {
        File zipFile = new File(FileHelper.getLogFilePath(logType));
        if (zipFile.exists()) {
            zipFile.delete();
        }
        String logsDirStr = "";
        if (logType == 0) {
            logsDirStr = FileHelper.getInternalLogDir();
        } else if (logType == 1) {
            logsDirStr = FileHelper.getExternalLogDir();
        }
        if (!TextUtils.isEmpty(logsDirStr)) {
            File dir = new File(logsDirStr);
            if (dir.exists()) {
                dir.delete();
            }
        }
    }

    /**
     * OSS 上传
     */
    private void uploadToOss(String filePath) {
        showBaseLoadingDialog(false, false, ResourceHelper.getString(R.string.uploading));
        ossUploader = new OssUploader();
        // The object key comes from ImageSaver.generateFileName, not from the local zip's file
        // name.
        String targetFileName = ImageSaver.generateFileName();
        ossUploader.uploadFile(filePath, targetFileName, new OssUploader.UploadCallback() {
            @Override
            public void onSuccess(String objectKey) {
                dismissBaseLoadingDialog();
                handler.sendEmptyMessage(562);
            }

            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {

            }

            @Override
            public void onFailure(String errMsg) {
                dismissBaseLoadingDialog();
                Message msg = new Message();
                msg.what = 561;
                // A null error text is replaced with an empty string so the formatted toast never
                // shows a literal null.
                msg.obj = errMsg != null ? errMsg : "";
                handler.sendMessage(msg);
            }
        });
    }

    private void shareToQq(String filePath) {
        LocalShareUtil.shareFile(mActivity, filePath, LocalShareUtil.ShareType.QQ);
    }

    /**
     * Collects the non-empty regular files directly inside the chosen log directory, without
     * descending into subdirectories. It zips them to the log file path and hands the zip to QQ or
     * OSS. Example: a directory with a.log of 120 bytes, an empty b.log and a folder old/ yields a
     * zip holding only a.log.
     */
    private void packLogs() {
        List<File> files = new ArrayList<>();
        String parentDirPath = "";
        if (logType == 0) { // internal
            parentDirPath = FileHelper.getInternalLogDir(); // 内部存储
        } else if (logType == 1) { // external
            parentDirPath = FileHelper.getExternalLogDir(); // 外部存储
        }
        if (!TextUtils.isEmpty(parentDirPath)) {
            File parentDir = new File(parentDirPath);
            if (parentDir.exists() && parentDir.isDirectory()) {
                File[] childFiles = parentDir.listFiles();
                if (childFiles != null && childFiles.length > 0) {
                    for (int i = 0; i < childFiles.length; i++) {
                        File childFile = childFiles[i];
                        if (childFile.exists() && childFile.isFile() && childFile.length() > 0) {
                            files.add(childFile);
                        }
                    }
                }
            }
        }
        if (files.size() > 0) { // 找到了
            try {
                // 先删除 zip 文件
                File zipFile = new File(FileHelper.getLogFilePath(logType));
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                // When zipFiles returns false, no share, upload or message follows.
                boolean result = RxZipTool.zipFiles(files, FileHelper.getLogFilePath(logType));
                if (result) {
                    if (shareMode == 1) {
                        shareToQq(FileHelper.getLogFilePath(logType));
                    } else {
                        uploadToOss(FileHelper.getLogFilePath(logType));
                    }
                }
            } catch (IOException e) {
                // An IOException from zipping is shown with the same upload-error text used for
                // OSS failures.
                e.printStackTrace();
                ToastHelper.showToast(String.format(ResourceHelper.getString(R.string.upload_crash_log_error), e.getLocalizedMessage()), ToastHelper.ToastType.ERROR);
            }
        } else {
            // Reached when the directory is missing, is not a directory, is empty or holds only
            // empty files.
            ToastHelper.showToast(ResourceHelper.getString(R.string.cant_find_crash_file), ToastHelper.ToastType.ERROR);
        }
    }

    /**
     * Stores the chosen log type in the field before the sheet opens, so the later packLogs call
     * and any deleteCrashLogs after upload use it; a new sheet is built on every call.
     */
    private void showShareDialog(int logType) {
        this.logType = logType;
        bottomSheetDialog = new BottomSheetDialog(this, R.style.AppTheme_DialogStyle_FullScreen);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_upload_crash_log, null);
        TextView tvQQ = view.findViewById(R.id.tv_share_crash_log_to_qq);
        tvQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option closes the sheet first, then records the route in shareMode before
                // packLogs reads it.
                bottomSheetDialog.dismiss();
                shareMode = 1;
                packLogs();
            }
        });
        TextView tvOss = view.findViewById(R.id.tv_share_crash_log_to_oss);
        tvOss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                shareMode = 2;
                packLogs();
            }
        });
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();
    }

    @Override
    protected void bindListener() {
        // layoutZipCrash is assigned in initView, so this must run after initView.
        layoutZipCrash.setOnClickListener(this);
    }

    @Override
    protected void initView() {
        topBar = findViewById(R.id.topBar);
        topBar.setBgColor(0);
        layoutZipCrash = findViewById(R.id.layout_zip_crash);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        // Only the zip-crash row is handled, and it always opens the sheet for internal logs (type
        // 0).
        switch (v.getId()) {

            case R.id.layout_zip_crash:
                showShareDialog(0);
                break;
        }
    }

    @Override
    protected void setActiContentView() {
        setContentView(R.layout.activity_factory);
    }
}
