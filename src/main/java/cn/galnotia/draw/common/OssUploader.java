/*
 * Uploads local files to object storage through the OSS SDK client. The client is built once in
 * the constructor, with a credentials provider tied to the logged-in user and the app channel.
 * uploadFile checks the file, queues an asynchronous put, and relays progress, success and failure
 * through the caller's UploadCallback. A null return means the upload was refused before any
 * request was made. A non-null handle only means the request was queued.
 */
package cn.galnotia.draw.common;

import android.util.Log;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.StringDecoder;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;

public class OssUploader {

    private OSSClient ossClient;

    /**
     * Always selects the endpoint for onLine false. CommonHelper.loginUser must be set first,
     * because initClient reads its id.
     */
    public OssUploader() {
        initClient(false);
    }

    /**
     * onSuccess receives the uploaded object's key, not a full address. onFailure can fire twice
     * for one request when both a client error and a service error are reported.
     */
    public interface UploadCallback {
        void onSuccess(String url);
        void onFailure(String error);
        void onProgress(PutObjectRequest request, long count, long total);
    }


    private void initClient(boolean onLine) {

        // The credentials provider gets its tokens from this address, which is built from decoded
        // fragments, the user id and the prefixed channel from getAppChannel.
        String bucket = StringDecoder.decode("") + CommonHelper.loginUser.getId() + StringDecoder.decode("") + CommonHelper.getAppChannel();

        OSSAuthCredentialsProvider ossCredentialProvider = new OSSAuthCredentialsProvider(bucket);

        ClientConfiguration conf = new ClientConfiguration();
        // Timeouts are in milliseconds, so 20 * 1000 allows 20 seconds to connect and 20 seconds
        // per socket read. At most five requests run at once, and each is retried up to twice.
        conf.setConnectionTimeout(20 * 1000);
        conf.setSocketTimeout(20 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        conf.setMaxLogSize(1000);

        OSSLog.disableLog();

        String endPoint = onLine ? StringDecoder.decode("") : StringDecoder.decode("");
        ossClient = new OSSClient(DrawApplication.getInstance(), endPoint, ossCredentialProvider, conf);
    }

    public static class UploadHandle {

    }

    public UploadHandle uploadFile(String filePath, String remoteKey, UploadCallback callback) {

        UploadHandle handle = null;

        try {
            File file = new File(filePath);
            // File.length is 0 for a missing file as well as an empty one, so both fail here
            // before any network work. The catch covers errors such as a null path.
            if (file.length() <= 0) {
                callback.onFailure(StringDecoder.decode(""));
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(StringDecoder.decode(""));
            return null;
        }

        PutObjectRequest put = new PutObjectRequest(StringDecoder.decode(""), remoteKey, filePath);

        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long count, long total) {
                callback.onProgress(request, count, total);
            }

        });

        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {

                Log.d(StringDecoder.decode(""), StringDecoder.decode(""));
                Log.d(StringDecoder.decode(""), result.getETag());
                Log.d(StringDecoder.decode(""), result.getRequestId());

                // Passes back the key the object was stored under, which is the remoteKey given to
                // uploadFile.
                callback.onSuccess(request.getObjectKey());
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException exception, ServiceException serviceException) {

                // Tracks whether either error was reported, so the generic message below is sent
                // only when both are null.
                boolean hasError = false;

                if (exception != null) {
                    exception.printStackTrace();
                    hasError = true;
                    callback.onFailure(StringDecoder.decode("") + exception.getMessage());
                }

                if (serviceException != null) {
                    String message = serviceException.getRawMessage();

                    hasError = true;

                    Log.e(StringDecoder.decode(""), serviceException.getErrorCode());
                    Log.e(StringDecoder.decode(""), serviceException.getRequestId());
                    Log.e(StringDecoder.decode(""), serviceException.getHostId());
                    Log.e(StringDecoder.decode(""), message);

                    callback.onFailure(message);
                }

                if (!hasError) {
                    callback.onFailure(StringDecoder.decode(""));
                }
            }
        });

        handle = new UploadHandle();

        return handle;
    }

}
