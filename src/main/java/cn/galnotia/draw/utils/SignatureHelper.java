/*
 * Reads the signing certificates of an installed package and turns them into hex digests.
 * getSignatureHash digests this app's first certificate with the configured algorithm, then
 * returns an MD5 of that hex string.
 */
package cn.galnotia.draw.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.StringDecoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureHelper {

    // 使用的信息摘要算法
    public static final String digestAlgorithm = StringDecoder.decode("");

    /**
     * 同步方法得到本应用签名摘要的哈希值
     */
    public static String getSignatureHash() {
        Context paintApp = DrawApplication.getInstance();
        String packageName = paintApp.getPackageName();
        Signature[] signatures = getSignatures(paintApp, packageName);
        String signature = null;
        // Only the first certificate is digested; any others are ignored.
        if (signatures.length > 0) {
            signature = digestSignature(signatures[0], digestAlgorithm);
        }
        return Md5Utils.md5(signature);
    }

    /**
     * 计算签名信息的摘要，返回十六进制字符串
     */
    public static String digestSignature(Signature signature, String algorithm){
        // This value is returned as is when the algorithm is unavailable.
        String digestHex = StringDecoder.decode("");
        byte[] signBytes = signature.toByteArray();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            if (messageDigest != null) {
                byte[] digestBytes = messageDigest.digest(signBytes);
                StringBuilder hexStringBuilder = new StringBuilder();
                for (byte digestByte : digestBytes) {
                    // OR-ing in 0x100 forces three hex digits, so the substring keeps exactly two
                    // with a leading zero. For example, byte 0x0A gives "10a" then "0a", and byte
                    // -1 gives "1ff" then "ff".
                    hexStringBuilder.append(
                            Integer.toHexString((digestByte & 0x000000FF) | 0x00000100)
                                    .substring(1, 3));
                }
                digestHex = hexStringBuilder.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digestHex;
    }

    /**
     * 获得某个app的签名信息
     */
    public static Signature[] getSignatures(Context context, String pkgName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager
                    .getPackageInfo(pkgName,
                            PackageManager.GET_SIGNATURES);
            // 获得包中签名证书的信息
            return packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returns null when the package is not found, after printing the stack trace.
            return null;
        }
    }
}
