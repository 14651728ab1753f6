// Stand-in for StringFog's old xor StringFogImpl (the served 5.x has another API): hands the text back unchanged.
package com.github.megatronking.stringfog.xor;

public final class StringFogImpl {

    public String decrypt(String data, String key) {
        return data;
    }
}
