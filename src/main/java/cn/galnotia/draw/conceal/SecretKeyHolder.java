/*
 * Lazily fetches a secret key from native code on first request and returns that cached string
 * afterwards.
 */
package cn.galnotia.draw.conceal;

import net.huanci.hsj.model.NativeAPI;

public class SecretKeyHolder {
	private static String SK;

	public static String getSecretKey(){
		if (SK == null){
			SK = NativeAPI.nativeCreateSecretKey();
		}
		return SK;
	}
}
