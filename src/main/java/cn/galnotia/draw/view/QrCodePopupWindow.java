/*
 * A popup that shows the current dictionary entry's title, date, description and QR code over a
 * bitmap the caller supplies. display has to run first: it sizes the window, inflates the layout,
 * finds the child views and shows the popup at the top of the parent's window. Only then does it
 * call bindData, which needs those views. onShown runs last, as a hook with an empty body.
 */
package cn.galnotia.draw.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galnotia.draw.R;
import cn.galnotia.draw.common.Dictionary;
import cn.galnotia.draw.utils.GlideUtil;

public class QrCodePopupWindow extends PopupWindow implements View.OnClickListener {
    Activity activity;
    private ImageView qrCodeImage;
    private TextView descView;
    private TextView titleView;
    private TextView qrCodeDescView;
    private TextView dateView;

    public QrCodePopupWindow(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Does nothing when there is no current entry. Null text fields become empty strings, so text
     * from an earlier entry is cleared. If GlideUtil throws GlideException, the error is printed;
     * the image stays unset while the text fields are already filled.
     */
    private void bindData() {
        Dictionary.DictionaryEntry entry = Dictionary.INSTANCE.getCurrentEntry();
        if (entry != null) {

            titleView.setText(entry.getTitle() == null ? "" : entry.getTitle());
            dateView.setText(entry.getDate() == null ? "" : entry.getDate());
            descView.setText(entry.getDesc() == null ? "" : entry.getDesc());
            qrCodeDescView.setText(entry.getQrCodeDesc() != null ? entry.getQrCodeDesc():"");
            try {
                com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().fitCenter();
                GlideUtil.withActivity(activity).load(entry.getQrCodeImage()).apply(options).into(qrCodeImage);
            } catch (GlideUtil.GlideException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View v) {



    }

    private int popupWidth;
    private int popupHeight;
    private void applyLayoutParams() {
        setAnimationStyle(R.style.PopupAnimation);
        this.setWidth(popupWidth);
        this.setHeight(popupHeight);
    }

    /**
     * popupWidth and popupHeight are stored before applyLayoutParams runs, because that method
     * reads them.
     */
    public void display(View parentView,Bitmap qrcodedDrawable,int winWidth,int winHeight) {
        this.popupWidth = winWidth;
        this.popupHeight = winHeight;
        //常规属性设置
        applyLayoutParams();
        //加载视图
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.weihu_view, null);
        setContentView(view);

        qrCodeImage = view.findViewById(R.id.qrcode_img);
        qrCodeDescView = view.findViewById(R.id.qrcode_desc);
        titleView = view.findViewById(R.id.title);
        dateView = view.findViewById(R.id.date);
        descView = view.findViewById(R.id.desc);



        // The caller's bitmap becomes the popup background. setOutsideTouchable lets the window
        // receive touches that land outside its bounds.
        setBackgroundDrawable(new BitmapDrawable(activity.getResources(), qrcodedDrawable));
        setOutsideTouchable(true);

        // The popup is not focusable, so key events keep going to the activity. With clipping
        // disabled, the window may extend past the screen edges.
        setFocusable(false);
        setClippingEnabled(false);
        showAtLocation(parentView, Gravity.TOP, 0, 0);
        bindData();
        onShown();
    };
        public void onShown() {

    }
}
