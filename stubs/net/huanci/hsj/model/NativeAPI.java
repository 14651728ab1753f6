// Stand-in for the vendor's in-house net.huanci.hsj.model.NativeAPI (not published): the secret key comes from a native
// library that cannot be had, so without it the call throws UnsatisfiedLinkError.
package net.huanci.hsj.model;

public class NativeAPI {

    public static native String nativeCreateSecretKey();
}
