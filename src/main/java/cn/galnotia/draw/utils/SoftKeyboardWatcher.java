/*
 * Detects the soft keyboard by watching every global layout pass of the activity's root content
 * view. Each pass compares the window's visible frame, plus the status bar and navigation bar
 * heights, with the root view height. The status bar and navigation bar heights are measured once
 * in the constructor. The listener is told whether the keyboard is shown and the height
 * difference, but only when the visible height has changed. removeLayoutListener must be called to
 * detach the watcher from the view tree.
 */
package cn.galnotia.draw.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import cn.galnotia.draw.StringDecoder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SoftKeyboardWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    private View     contentView;         //activity的最外层布局view
    private int      lastVisibleHeight;   //contentView最近一次的可见高度
    private Activity activity;
    private int      statusBarHeight;      //状态栏的高度
    private int      navigationBarHeight;  //底部导航栏高度,物理按键手机为0

    /**
     * 构造方法
     *
     * @param activity 传入要观察的activity
     */
    public SoftKeyboardWatcher( Activity activity ) {
        this.activity = activity;
        // 获取activity的内容视图
        FrameLayout content = activity.findViewById( android.R.id.content );
        // Takes the first child of the content frame, so setContentView must already have run;
        // otherwise this is null and the next line throws.
        this.contentView = content.getChildAt( 0 );
        //获取状态栏高度
        this.statusBarHeight = getStatusBarHeight();
        //获取导航栏高度
        this.navigationBarHeight = getNavigationBarHeight( activity );
        // 监听视图树中全局布局发生改变或者视图树中的某个视图的可视状态发生改变
        contentView.getViewTreeObserver().addOnGlobalLayoutListener( this );
    }


    /**
     * 获取当前屏幕的可见高度
     */
    private int getVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame( r );
        // Adds both bar heights back so that, with no keyboard, the value comes out close to the
        // full root view height and the difference stays small.
        return r.bottom - r.top + statusBarHeight + navigationBarHeight;
    }


    /**
     * 通过反射调用静态方法读取字符串值
     */
    private static String readReflectedValue() {
        String value = null;
        // Below API 19, or if any step throws, the result is null, and hasNavigationBar then falls
        // through to the resource value.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                Class<?> c = Class.forName( StringDecoder.decode( "" ) );
                Method m = c.getDeclaredMethod( StringDecoder.decode( "" ), String.class );
                m.setAccessible( true );
                value = (String) m.invoke( null, StringDecoder.decode( "" ) );
            } catch (Throwable e) {
            }
        }
        return value;
    }

    /**
     * 获取 虚拟按键的高度
     *
     * @param context Context
     * @return int
     */
    public static int getNavigationBarHeight( Context context ) {
        int result = 0;
        // Returns 0 whenever hasNavigationBar is false or the dimension resource cannot be found.
        if (hasNavigationBar( context )) {
            Resources res = context.getResources();
            int resourceId = res.getIdentifier( StringDecoder.decode( "" ), StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
            if (resourceId > 0) {
                result = res.getDimensionPixelSize( resourceId );
            }
        }
        return result;
    }

    /**
     * 判断是否存在虚拟按键
     *
     * @param context Context
     * @return boolean
     */
    @TargetApi(14)
    public static boolean hasNavigationBar( Context context ) {
        // When the boolean resource exists, a reflected value equal to the first decoded string
        // forces false, a value equal to the second leaves true, and any other value, including
        // null, uses the resource value. Without the resource, the answer is the reverse of
        // hasPermanentMenuKey.
        boolean hasNav = true;
        Resources             res         = context.getResources();
        int                   resourceId  = res.getIdentifier( StringDecoder.decode( "" ), StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
        if (resourceId != 0) {
            boolean configValue = res.getBoolean( resourceId );
            // 根据反射读取的值调整结果
            String reflectedValue = readReflectedValue();
            if (StringDecoder.decode( "" ).equals( reflectedValue )) {
                // 隐藏虚拟按键
                hasNav = false;
            } else if (!StringDecoder.decode( "" ).equals( reflectedValue )) {
                hasNav = configValue;
            }
            return hasNav;
        }
        return !ViewConfiguration.get( context ).hasPermanentMenuKey();
    }


    private int getStatusBarHeight() {
        try {
            // Loads a class by name, instantiates it, and parses one of its public fields as a
            // dimension resource id. Any failure is logged and the height is 0.
            Class<?> c       = Class.forName( StringDecoder.decode( "" ) );
            Object   obj     = c.newInstance();
            Field    field   = c.getField( StringDecoder.decode( "" ) );
            int      x       = Integer.parseInt( field.get( obj ).toString() );
            int      sbar    = activity.getResources().getDimensionPixelSize( x );
            return sbar;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 检查键盘是否弹起以及高度是否变化
     */
    private void checkKeyboardState() {
        int visibleHeight = getVisibleHeight();
        //可见区域未发生变化,则直接返回,不处理
        if (visibleHeight == lastVisibleHeight) {//如果上次和这次的可视高度没变化，代表键盘未产生变化
            return;
        }

        int rootViewHeight = contentView.getRootView().getHeight();//根布局的高度
        int diff           = rootViewHeight - visibleHeight;

        // The keyboard counts as shown when the difference exceeds a quarter of the root height.
        // For example, with a root of 2000 and a visible height of 1200, the difference of 800 is
        // above 500, so the listener gets true and 800; with a visible height of 2000 it gets
        // false and 0.
        if (diff > rootViewHeight / 4) {
            //键盘弹出状态
            if (null != keyboardListener) {
                keyboardListener.onKeyboardStateChanged( true, diff );
            }
        } else {
            //键盘收起状态
            if (null != keyboardListener) {
                keyboardListener.onKeyboardStateChanged( false, diff );
            }
        }
        // 布局变化后重新请求布局
        contentView.requestLayout();
        // Because this starts at 0, the first layout pass always reports a state. Storing the
        // height makes the next pass with the same height, such as the one caused by
        // requestLayout, return early.
        lastVisibleHeight = visibleHeight;
    }

    /**
     * 移除布局观察者
     */
    public void removeLayoutListener() {
        // Before JELLY_BEAN only the older method name exists. A null contentView is skipped.
        if (contentView != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                contentView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
            } else {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
            }
        }
    }

    /*------------------------ 监听键盘高度变化 -----------------------------*/
    private OnKeyboardStateListener keyboardListener;

    /**
     * 设置键盘监听
     *
     * @param listener 要监听的回调
     */
    public void setKeyboardListener( OnKeyboardStateListener listener ) {
        this.keyboardListener = listener;
    }

    /**
     * 键盘状态回调
     */
    public interface OnKeyboardStateListener {
        /**
         * 键盘高度发生变化
         *
         * @param KeyboardVisible 键盘是否显示
         * @param height          键盘高度
         */
        void onKeyboardStateChanged( boolean KeyboardVisible, int height );
    }

    /*-------------------------------------------------------------*/

    public void onGlobalLayout() {
        // Called by the view tree after every layout pass, so the work in checkKeyboardState must
        // stay cheap.
        checkKeyboardState();
    }
}
