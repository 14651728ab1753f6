package cn.galnotia.draw.common;

import cn.galnotia.draw.model.result.DictionaryResult;
import cn.galnotia.draw.model.result.FirstScreenResult;
import cn.galnotia.draw.utils.FileHelper;
import cn.galnotia.draw.utils.JsonUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;

/**
 * The dictionary the server pushes (ContentApi.getDictionary). There is one instance; current and
 * INSTANCE are two names for it.
 */
public class Dictionary {

    public static final Dictionary INSTANCE = new Dictionary();

    public static final Dictionary current = INSTANCE;

    private DictionaryResult result;

    private Dictionary() {
    }

    /**
     * Keeps the newest dictionary and caches its splash ad for the next launch.
     */
    public void update(DictionaryResult result) {
        this.result = result;
        FirstScreenCache.save(result.getFirstScreen());
    }

    /**
     * The text of the newest dictionary, or null before the first update.
     */
    public String getContent() {
        return result == null ? null : result.getContent();
    }

    /**
     * The entry shown in the QR-code popup, or null when there is none.
     */
    public DictionaryEntry getCurrentEntry() {
        return result == null ? null : result.getEntry();
    }

    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class DictionaryEntry {

        private String title;

        private String date;

        private String desc;

        private String qrCodeDesc;

        /**
         * Url of the QR-code image.
         */
        private String qrCodeImage;

        public DictionaryEntry() {
        }

        public String getTitle() {
            return title;
        }

        public String getDate() {
            return date;
        }

        public String getDesc() {
            return desc;
        }

        public String getQrCodeDesc() {
            return qrCodeDesc;
        }

        public String getQrCodeImage() {
            return qrCodeImage;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setQrCodeDesc(String qrCodeDesc) {
            this.qrCodeDesc = qrCodeDesc;
        }

        public void setQrCodeImage(String qrCodeImage) {
            this.qrCodeImage = qrCodeImage;
        }
    }

    /**
     * The splash ad of the last dictionary, kept in a file so that the next launch can show it
     * before the dictionary is loaded again.
     */
    public static class FirstScreenCache {
        private static final String FILE_NAME = "first_screen.json";

        private static FirstScreenResult firstScreen;

        /**
         * Loads the splash ad cached by the previous launch; none when the file is missing.
         */
        public static void prepare() {
            firstScreen = JsonUtils.readJson(getFilePath(), FirstScreenResult.class);
        }

        /**
         * The splash ad loaded by prepare, or null for none.
         */
        public static FirstScreenResult get() {
            return firstScreen;
        }

        /**
         * Writes the splash ad for the next launch. Null removes the cached one.
         */
        static void save(FirstScreenResult result) {
            if (result == null) {
                new File(getFilePath()).delete();
            } else {
                JsonUtils.writeJson(getFilePath(), result);
            }
        }

        private static String getFilePath() {
            return FileHelper.getDataDirPath() + File.separator + FILE_NAME;
        }
    }
}
