package cn.galnotia.draw.paint.manager;

public class KeyManager {

    /**
     * Functions that a key combination can trigger (KeyFuncs.Func.funcId).
     * The constants are the names in the key-function data, which the code does not name.
     */
    public enum KeyFuncID {
    }
}
