/*
 * Models key bindings for Jackson. KeyFuncs holds a version and a list of KeyFunc entries. Each
 * entry pairs one Func (a KeyManager.KeyFuncID plus a name) with the Key objects (key code plus
 * display name) bound to it. Unknown JSON properties are ignored at every level. A KeyFunc can put
 * its keys in modifier-first order, test whether another key list holds the same codes, and build
 * the display text for its binding.
 */
package cn.galnotia.draw.paint.model;

import android.view.KeyEvent;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.R;
import cn.galnotia.draw.paint.manager.KeyManager;
import cn.galnotia.draw.utils.ResourceHelper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyFuncs {
    private ArrayList<KeyFunc> allKeyFunc;
    private int ver;

    public ArrayList<KeyFunc> getAllKeyFunc() {
        return allKeyFunc;
    }

    public int getVer() {
        return ver;
    }

    public void setAllKeyFunc(ArrayList<KeyFunc> allKeyFunc) {
        this.allKeyFunc = allKeyFunc;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class KeyFunc {

        private Func func;
        private ArrayList<Key> key;

        /**
         * Remaps left Ctrl, Shift and Alt to 3000, 2000 and 1000, then orders by the mapped value
         * from high to low. For example, A (29), left Shift (59) and left Ctrl (113) map to 29,
         * 2000 and 3000 and sort as Ctrl, Shift, A. Right-side modifiers keep their raw codes.
         * Shared by every KeyFunc; it holds no state.
         */
        private static Comparator<KeyFuncs.Key> comparator = new Comparator<KeyFuncs.Key>() {
            @Override
            public int compare(KeyFuncs.Key o1, KeyFuncs.Key o2) {
                int index1 = o1.getKeyCode();
                int index2 = o2.getKeyCode();
                // Ctrl、Shift、Alt 排在其他键前面
                if (index1 == KeyEvent.KEYCODE_CTRL_LEFT) index1 = 3000;
                else if (index1 == KeyEvent.KEYCODE_SHIFT_LEFT) index1 = 2000;
                else if (index1 == KeyEvent.KEYCODE_ALT_LEFT) index1 = 1000;
                if (index2 == KeyEvent.KEYCODE_CTRL_LEFT) index2 = 3000;
                else if (index2 == KeyEvent.KEYCODE_SHIFT_LEFT) index2 = 2000;
                else if (index2 == KeyEvent.KEYCODE_ALT_LEFT) index2 = 1000;

                if (index1 == index2)
                    return 0;
                else
                    return index1 > index2 ? -1 : 1;

            }
        };


        /**
         * Overloads rather than overrides Object.equals, so collections never call it. It returns
         * true when both lists are non-null, have the same size, and every own key code appears in
         * keyList. Order is ignored, and only membership is checked, not how often a code repeats.
         */
        public boolean equals(ArrayList<KeyFuncs.Key> keyList) {
            if (keyList == null || key == null) return false;
            if (keyList.size() != key.size()) return false;
            for (KeyFuncs.Key a : key) {
                boolean flag = false;
                for (KeyFuncs.Key b : keyList) {
                    if (a.getKeyCode() == b.getKeyCode()) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) return false;
            }
            return true;
        }

        public Func getFunc() {
            return func;
        }

        public ArrayList<Key> getKey() {
            return key;
        }

        /**
         * With no keys, returns the click_setting string when id is 0 and not_setting otherwise.
         * Otherwise it joins the key names in list order with a decoded separator between them, so
         * "Ctrl" and "Z" give "Ctrl", separator, "Z". A null key list throws NullPointerException.
         */
        public String getKeysName(int id) {
            String keys = "";
            if (key.isEmpty()) {
                keys = ResourceHelper.getString(id==0? R.string.click_setting:R.string.not_setting);
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < key.size(); i++) {
                    KeyFuncs.Key k = key.get(i);
                    String keyName = k.getKeyName();
                    sb.append(keyName);
                    // Stopping before the append keeps the separator out of the end of the text.
                    if (i == key.size() - 1) {
                        break;
                    }
                    sb.append(StringDecoder.decode("TVhQ"));
                }
                keys = sb.toString();
            }
            return keys;
        }

        public void setFunc(Func func) {
            this.func = func;
        }

        public void setKey(ArrayList<Key> key) {
            this.key = key;
        }

        /**
         * Sorts in place, so later getKeysName output follows the modifier-first order; a null key
         * list throws NullPointerException.
         */
        public void sortKey() {
            Collections.sort(key, comparator);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Key {
        private int keyCode;
        private String keyName;

        public int getKeyCode() {
            return keyCode;
        }

        public String getKeyName() {
            return keyName;
        }

        public void setKeyCode(int keyCode) {
            this.keyCode = keyCode;
        }

        public void setKeyName(String keyName) {
            this.keyName = keyName;
        }

        public Key() {
        }

        public Key(int keyCode, String name) {
            this.keyCode = keyCode;
            this.keyName = name;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Func {
        private KeyManager.KeyFuncID funcId;
        private String funcName;

        public KeyManager.KeyFuncID getFuncId() {
            return funcId;
        }

        public String getFuncName() {
            return funcName;
        }

        public void setFuncId(KeyManager.KeyFuncID funcId) {
            this.funcId = funcId;
        }

        public void setFuncName(String funcName) {
            this.funcName = funcName;
        }

        public Func() {
        }

        public Func(KeyManager.KeyFuncID funcId, String funcName) {
            this.funcId = funcId;
            this.funcName = funcName;
        }

    }

}
