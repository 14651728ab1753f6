/*
 * Produces a persistent device identifier and delivers it to a callback. The lookup tries a stored
 * preference value, then a file under the app root path, and only then builds an id in getDeviceId
 * from the network hardware address, the Android ID or a random UUID. The winning value is written
 * back to both the file and the preference, so later runs stop at the first source. Lookup and
 * storage run on RxJava io threads.
 */
package cn.galnotia.draw.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.TextUtils;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.StringDecoder;

import com.vondear.rxtools.RxFileTool;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.UUID;

public class DeviceIdHelper {

    /**
     * Called on an io thread, since loadDeviceId observes on Schedulers.io().
     */
    public interface IdCallback {

        void onResult(String id);
    }

    /**
     * Set once in the static block and shared by the read in loadDeviceId and the write-back after
     * it, so both target the same file.
     */
    private static final String deviceIdPath;

    static {
        // decoded values are not used
        StringDecoder.decode("");
        StringDecoder.decode("");
        deviceIdPath = FileHelper.getRootPath() + File.separator
                + StringDecoder.decode("");
    }

    // Emits the cached id first, then the id from the file or a newly generated one
    public static void loadDeviceId(Context context, IdCallback callback) {
        Observable.concat(
                Observable.create(new ObservableOnSubscribe<String>() {

                    @Override
                    public void subscribe(ObservableEmitter<String> emitter) {
                        // The preference branch emits without completing when a value exists, so
                        // concat never subscribes to the file branch; only an empty stored value
                        // completes it and lets the file lookup run.
                        String id = AppPreferences.getString(StringDecoder.decode(""),
                                "");
                        if (id.isEmpty())
                            emitter.onComplete();
                        else
                            emitter.onNext(id);
                    }
                }),
                Observable.create(new ObservableOnSubscribe<String>() {

                    @Override
                    public void subscribe(ObservableEmitter<String> emitter) {
                        // An empty or missing file falls through to getDeviceId, so this branch
                        // emits one id either way.
                        String id = RxFileTool.readFile2String(new File(deviceIdPath), StringDecoder.decode(""));
                        if (TextUtils.isEmpty(id)) {
                            id = getDeviceId();
                        }
                        emitter.onNext(id);
                    }
                })
        )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<String>() {

                    @Override
                    public void accept(String s) {
                        // Writes back even when the id was just read from the file, keeping the
                        // file and the preference key in step; the false argument replaces the
                        // file rather than appending.
                        RxFileTool.writeFileFromString(new File(deviceIdPath), s, false);
                        AppPreferences.setString(StringDecoder.decode(""),s);
                        if (callback != null) {
                            callback.onResult(s);
                        }
                    }
                }, new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) {
                    }
                });

    }

    /**
     * Order matters: the hardware address is tried only on devices reporting a light sensor, then
     * the Android ID, each rejected when empty or equal to a decoded value, and a random UUID is
     * the last resort.
     */
    private static String getDeviceId() {
        Context context = DrawApplication.getInstance().getApplicationContext();
        if (hasLightSensor(context)) {
            String deviceId = getMacAddress(context);
            if (!TextUtils.isEmpty(deviceId) && !StringDecoder.decode("").equals(deviceId))
                return deviceId.replace(StringDecoder.decode(""), "");
        }
        String deviceId = com.vondear.rxtools.RxDeviceTool.getAndroidId(context);
        if (!TextUtils.isEmpty(deviceId) && !StringDecoder.decode("").equals(deviceId))
            return deviceId;
        return UUID.randomUUID().toString().replace(StringDecoder.decode(""), "");
    }

    public static Boolean hasLightSensor(Context context) {
        SensorManager sensorMgr = (SensorManager) context.getSystemService(StringDecoder.decode(""));
        Sensor lightSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_LIGHT);
        return lightSensor != null;
    }

    private static String getMacAddress(Context context) {
        String deviceId ="";
        StringBuilder deviceIdBuilder = new StringBuilder();
        try {
            // Falls back to a second decoded interface name; with neither present the empty result
            // makes getDeviceId move on to the Android ID.
            NetworkInterface networkInterface = NetworkInterface.getByName(StringDecoder.decode(""));
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName(StringDecoder.decode(""));
            }
            if (networkInterface == null) {
                return "";
            }
            byte[] addr = networkInterface.getHardwareAddress();
            // A null hardware address makes this loop throw; the general catch swallows it and the
            // empty string set above is returned.
            for (byte b : addr) {
                String buf = String.format(StringDecoder.decode(""), b);
                deviceIdBuilder.append(buf);
            }
            // Drops the final character after formatting; the length check stops deleteCharAt from
            // failing on a zero-length address.
            if (deviceIdBuilder.length() > 0) {
                deviceIdBuilder.deleteCharAt(deviceIdBuilder.length() - 1);
            }
            deviceId = deviceIdBuilder.toString();
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        return deviceId;
    }
}
