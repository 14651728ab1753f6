/*
 * Decrypts strings with StringFog's XOR implementation, using one fixed key shared by every call.
 */
package cn.galnotia.draw;

import com.github.megatronking.stringfog.xor.StringFogImpl;

public final class StringDecoder {
    private static final StringFogImpl decoder = new StringFogImpl();

    public static String decode(String s) {
        return decoder.decrypt(s, "mspaintapp");
    }
}
