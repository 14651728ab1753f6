package cn.galnotia.draw.net;

import androidx.lifecycle.LifecycleObserver;

/**
 * Contract of a screen that loads from the network. The presenter follows the lifecycle of the
 * fragment that created it (BaseNetFragment adds it as an observer).
 */
public interface NetContract {

    interface Presenter extends LifecycleObserver {
    }
}
