package cn.galnotia.draw.paint.utils;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.view.CanvasRateView;

public class ClockHelper {

    /**
     * Bytes the export may spend on bitmaps; the budget of CanvasRateView.
     */
    public static long getMemoryBudget() {
        return CanvasRateView.getMemoryBudget(DrawApplication.getInstance());
    }
}
