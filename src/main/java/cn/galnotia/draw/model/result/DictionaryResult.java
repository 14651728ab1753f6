package cn.galnotia.draw.model.result;

import cn.galnotia.draw.common.Dictionary;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Response of ContentApi.getDictionary, handed whole to Dictionary.update.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class DictionaryResult extends ResultBase {

    /**
     * The text DictionaryLoader passes to its listeners.
     */
    private String content;

    /**
     * The entry shown in the QR-code popup, or null.
     */
    private Dictionary.DictionaryEntry entry;

    /**
     * The splash ad for the next launch, or null for none.
     */
    private FirstScreenResult firstScreen;

    public DictionaryResult() {
    }

    public String getContent() {
        return content;
    }

    public Dictionary.DictionaryEntry getEntry() {
        return entry;
    }

    public FirstScreenResult getFirstScreen() {
        return firstScreen;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEntry(Dictionary.DictionaryEntry entry) {
        this.entry = entry;
    }

    public void setFirstScreen(FirstScreenResult firstScreen) {
        this.firstScreen = firstScreen;
    }
}
