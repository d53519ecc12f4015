/*
 * Sets the visibility and color of three server badges, each a FrameLayout holding an icon and an
 * optional TextView badge, from small integer target states. Callers pass either one state per
 * badge or a single aggregate mode that is mapped to states. Badges 1 and 2 are shown only when
 * PreferenceUtil reports the matching location server for the user. Badge 3 depends on its state
 * alone.
 */
package com.lanvomex.rycldw.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvomex.rycldw.R;

/**
 * 服务徽标（FrameLayout 包裹一个 ImageView + 一个 TextView 状态角标）的 UI 装配工具。
 *
 * <p>服务地址存在时显隐并着色，顺带设置角标的背景色。
 * 绑定方传入三个 targetState（0=隐藏 / 2=绿色 / 其他=灰色），
 * 由此工具统一映射显隐和配色。
 */
public final class ServerChipBinder {

    private ServerChipBinder() {}

    /** 单个徽标的装配：根据 targetState 设定可见性 + 图标染色 + 角标背景。 */
    public static void applyChip(FrameLayout chip, int targetState) {
        // State 0 hides the badge and leaves its tint unchanged.
        if (targetState == 0) {
            chip.setVisibility(View.GONE);
            return;
        }
        chip.setVisibility(View.VISIBLE);

        boolean on = (targetState == 2);
        // Only state 2 is green. Every other non-zero value, such as 1, uses the hint gray.
        int colorRes = on ? R.color.success_green : R.color.text_hint;
        int color    = ContextCompat.getColor(chip.getContext(), colorRes);
        ColorStateList tint = ColorStateList.valueOf(color);

        // Precondition: the icon must be the chip's first child, or this cast throws.
        ImageView icon = (ImageView) chip.getChildAt(0);
        icon.setImageTintList(tint);

        // The same tint is applied to the first TextView child as its background, so the badge
        // color matches the icon.
        TextView badge = findBadgeView(chip);
        if (badge != null) {
            badge.setBackgroundTintList(tint);
        }
    }

    /** 取出包裹布局中承载角标的第一个 TextView。 */
    private static TextView findBadgeView(FrameLayout chip) {
        for (int i = 0; i < chip.getChildCount(); i++) {
            View child = chip.getChildAt(i);
            if (child instanceof TextView) return (TextView) child;
        }
        return null;
    }

    /**
     * 处理"全部徽标"装配入口：先按 hasLocationServer1 判断服1徽标显隐，再按 hasLocationServer2 判断服2显隐，
     * 服务器3始终按 targetState3 装配。三个 targetState 由调用方传入。
     */
    public static void applyChips(Context ctx, String userId,
                                  FrameLayout chip1, FrameLayout chip2, FrameLayout chip3,
                                  int targetState1, int targetState2, int targetState3) {
        // When this check fails, the chip is hidden whatever targetState1 is.
        if (PreferenceUtil.hasLocationServer1(ctx, userId)) {
            applyChip(chip1, targetState1);
        } else {
            chip1.setVisibility(View.GONE);
        }
        if (PreferenceUtil.hasLocationServer2(ctx, userId)) {
            applyChip(chip2, targetState2);
        } else {
            chip2.setVisibility(View.GONE);
        }
        // Badge 3 has no server check, so only a state of 0 hides it.
        applyChip(chip3, targetState3);
    }

    /**
     * 便捷封装：直接收服务端聚合 mode，
     * 把 mode 映射成 (target1, target23) 两个目标状态后调 {@link #applyChips}。
     *
     * <p>mode=1：服1绿色 / 服2+服3 灰色；mode=2：全部绿色；其他值：全部灰色。
     */
    public static void applyChipsFromAggregate(Context ctx, String userId,
                                               FrameLayout chip1, FrameLayout chip2, FrameLayout chip3,
                                               int mode) {
        // The states produced here are only 1 or 2, never 0. Chips 1 and 2 can therefore be hidden
        // only by the server checks in applyChips, and chip 3 is always visible.
        int target1 = 2;
        int target23;
        switch (mode) {
            case 1:   // 服1绿色 / 服2+服3 灰色
                target23 = 1;
                break;
            case 2:   // 全部绿色
                target23 = 2;
                break;
            default:  // 其他值：全部灰色
                target1 = 1;
                target23 = 1;
                break;
        }
        // Example: mode 1 gives target1 = 2 and target23 = 1, so chip 1 turns green and chips 2
        // and 3 turn gray. Chips 2 and 3 always share one state.
        applyChips(ctx, userId, chip1, chip2, chip3, target1, target23, target23);
    }

    /**
     * 判定是否为老数据记录：mode 与服1/服2 服务模式三者全为 0。
     */
    public static boolean isLegacyRecord(int mode, int server1ServiceMode, int server2ServiceMode) {
        return mode == 0 && server1ServiceMode == 0 && server2ServiceMode == 0;
    }
}
