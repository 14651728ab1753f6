/*
 * Click listener that starts saving a draft on the paint view held by the given handler, passing
 * false to beginSaveDraft.
 */
package cn.galnotia.draw.paint;

import android.view.View;

class SaveDraftClickListener implements View.OnClickListener {
    final PaintView.SaveDraftHandler handler;

    SaveDraftClickListener(PaintView.SaveDraftHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View view) {
        handler.paintView.beginSaveDraft(false);
    }
}
