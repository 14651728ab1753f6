package cn.galnotia.draw.conceal;

/**
 * Reveals the app's concealed assets (brush packages, brush textures, shader sources).
 * The concealing scheme is not part of this code base, so the assets are read as they are:
 * decrypt hands the bytes back unchanged.
 */
public class ConcealHelper {
    private static String secretKey;

    /**
     * Must run before the first asset is read. The key is fetched once; later calls do nothing.
     */
    public static synchronized void init() {
        if (secretKey == null) {
            secretKey = SecretKeyHolder.getSecretKey();
        }
    }

    public static byte[] decrypt(byte[] data) {
        return data;
    }
}
