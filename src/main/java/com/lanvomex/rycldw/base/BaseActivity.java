/*
 * Base activity that draws edge to edge, locks the screen to portrait, and then makes up for the
 * system bars itself. It adds a colorPrimary strip over the status bar area and pads the content
 * view by the system bar insets. onCreate adds the strip before it registers the insets listener.
 * The listener finds the strip by id each time insets arrive and sets its height, so the strip has
 * height zero until the first dispatch. Subclasses choose whether the bottom inset becomes padding
 * by overriding shouldApplyBottomInset.
 */
package com.lanvomex.rycldw.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanvomex.rycldw.R;

public class BaseActivity extends AppCompatActivity {

    private static final int STATUS_BAR_VIEW_ID = R.id.custom_status_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        // 统一锁定为竖屏方向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        // The strip is looked up later by STATUS_BAR_VIEW_ID; if it was never added, the listener
        // skips the height update and still pads the content.
        addStatusBarBackground();
        applyStatusBarPaddingToContent();
    }

    /**
     * 在 DecorView 顶部添加一个与 colorPrimary 同色的背景块，
     * 覆盖状态栏区域。
     */
    private void addStatusBarBackground() {
        Window window = getWindow();
        if (window == null) return;
        View decorView = window.getDecorView();
        // 避免重复添加
        if (decorView.findViewById(STATUS_BAR_VIEW_ID) != null) return;

        View statusBarBg = new View(this);
        statusBarBg.setId(STATUS_BAR_VIEW_ID);
        // Uses the raw TypedValue data, so the attribute is expected to resolve to a color value.
        int primaryColor = resolveThemeColor(androidx.appcompat.R.attr.colorPrimary);
        statusBarBg.setBackgroundColor(primaryColor);

        // Height starts at 0; the insets listener replaces it with the top inset, so nothing shows
        // before insets are dispatched.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        params.gravity = Gravity.TOP;
        // When the decor is not a ViewGroup the strip is never attached and findViewById later
        // returns null.
        if (decorView instanceof ViewGroup) {
            ((ViewGroup) decorView).addView(statusBarBg, params);
            // 背景块盖在最上层
            statusBarBg.bringToFront();
        }
    }

    /**
     * 将 WindowInsets 应用到 content 作为顶部/底部 padding，
     * 同时更新状态栏背景块高度。
     */
    private void applyStatusBarPaddingToContent() {
        final View content = findViewById(android.R.id.content);
        if (content == null) return;

        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            int topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            // Takes the larger of the navigation bar and keyboard bottoms, e.g. nav bar 48 px and
            // keyboard 800 px gives 800, which lifts content above the keyboard; a subclass
            // returning false gets 0.
            int bottomInset = shouldApplyBottomInset() ? Math.max(
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom,
                    insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            ) : 0;
            // 更新状态栏背景块高度
            Window window = getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                View statusBarBg = decorView.findViewById(STATUS_BAR_VIEW_ID);
                if (statusBarBg != null) {
                    ViewGroup.LayoutParams lp = statusBarBg.getLayoutParams();
                    // e.g. a status bar inset of 63 px makes the strip exactly 63 px tall.
                    lp.height = topInset;
                    statusBarBg.setLayoutParams(lp);
                }
            }
            // 顶部让出状态栏高度，底部处理导航栏与键盘
            v.setPadding(v.getPaddingLeft(), topInset, v.getPaddingRight(), bottomInset);
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
    }

    /**
     * 子类可覆写并返回 false，使 content 不处理底部 inset。
     */
    protected boolean shouldApplyBottomInset() {
        // Default keeps bottom padding for the navigation bar and keyboard.
        return true;
    }

    /**
     * 解析当前主题中指定属性的颜色值
     */
    private int resolveThemeColor(int attrResId) {
        TypedValue typedValue = new TypedValue();
        // resolveRefs true follows attribute references down to the final value; the boolean
        // result is ignored, so an unresolved attribute returns whatever data the new TypedValue
        // holds.
        getTheme().resolveAttribute(attrResId, typedValue, true);
        return typedValue.data;
    }
}
