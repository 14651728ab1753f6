/*
 * Holds the listeners for one pending operation and a loading flag that subclasses set. The notify
 * methods call every non-null listener, and reset empties the list and clears the flag for the
 * next round.
 */
package cn.galnotia.draw.helper;

import java.util.ArrayList;
import java.util.List;

public class ResultNotifier {
    protected List<Listener> listeners = new ArrayList<>();
    protected boolean loading = false;

    protected void addListener(Listener listener) {
        if (listener == null) {
            return;
        }
        // Duplicates are dropped by equals, so each listener is called at most once per round.
        if (this.listeners.contains(listener)) {
            return;
        }
        this.listeners.add(listener);
    }

    protected void notifyError(String error) {
        for (Listener listener : this.listeners) {
            if (listener != null) {
                listener.onError(error);
            }
        }
    }

    protected void notifySuccess(Object dictionaryBean) {
        for (Listener listener : this.listeners) {
            if (listener != null) {
                listener.onSuccess(dictionaryBean);
            }
        }
    }

    protected void reset() {
        this.listeners.clear();
        this.loading = false;
    }

    public interface Listener {
        void onError(String str);

        void onSuccess(Object obj);
    }
}
