/*
 * Base for verification-code screens that enforces a 60-second resend cooldown per phone number. A
 * subclass first calls initBaseViews to bind tvResend, then setupResendClick and
 * startCodeSentFlow. The flow either starts the cooldown at once or asks the subclass to send; it
 * starts the cooldown when the previous screen set the "code_sent" extra or when the stored send
 * time for this phone is under 60 s old. recordCodeSentAt writes that per-phone timestamp through
 * PreferenceUtil, and isRecentlyCodeSent reads it back. A non-null countDownTimer marks an active
 * cooldown; onFinish and cancelPendingResend clear it.
 */
package com.lanvomex.rycldw.base;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvomex.rycldw.R;
import com.lanvomex.rycldw.util.PreferenceUtil;

/**
 * 验证码发送基类 —— 封装倒计时、首次发送/重新发送逻辑。
 */
public abstract class BaseVerifyActivity extends BaseActivity {

    /** 重发冷却时间（秒） */
    private static final int COUNTDOWN_SECONDS = 60;

    /** 倒计时定时器，页面销毁时需取消 */
    protected CountDownTimer countDownTimer;
    /** 重新发送按钮，由 initBaseViews 赋值 */
    protected TextView tvResend;

    // ================= 子类必须实现 =================

    /** 获取当前页面上携带的手机号，用于判断是否近期已发送 */
    protected abstract String getIntentPhone();
    /** 首次触发发送验证码（上游未发送也未近期发送） */
    protected abstract void onSendCodeFirstTime();
    /** 用户主动点击"重新发送" */
    protected abstract void onSendCodeResend();

    // ================= 视图初始化 =================

    /**
     * 初始化基类持有的子 View 引用。
     */
    protected void initBaseViews(View root) {
        // Must run before setupResendClick or any countdown method, since they all dereference
        // tvResend.
        tvResend = root.findViewById(R.id.tvResend);
    }

    // ================= 验证码流程入口 =================

    /**
     * 进入验证码页面时的统一发送流程。
     * <p>
     * - 上游已发送 / 近期(60s内)已发送 → 禁用按钮并启动倒计时<br>
     * - 否 → 回调 {@link #onSendCodeFirstTime()} 由子类发起请求
     */
    protected void startCodeSentFlow() {
        // The intent flag is checked first; the stored timestamp is read only when the flag is
        // false.
        if (isUpstreamCodeSent() || isRecentlyCodeSent()) {
            setResendButtonCountdown();
            startCountdown();
        } else {
            onSendCodeFirstTime();
        }
    }

    // ================= 发送时间管理 =================

    /** 判断当前手机号是否在最近 COUNTDOWN_SECONDS 内已发送过验证码 */
    protected boolean isRecentlyCodeSent() {
        String phone = getIntentPhone();
        // With no phone there is no key to look up, so the screen always sends fresh.
        if (TextUtils.isEmpty(phone)) return false;
        long lastTime = PreferenceUtil.getLastSendCodeAt(this, phone);
        // A stored value of zero or less counts as never sent.
        if (lastTime <= 0) return false;
        long diffMs = System.currentTimeMillis() - lastTime;
        // diffMs >= 0 rejects a timestamp in the future (clock moved back); e.g. sent at T, now
        // T+59,999 ms gives true, T+60,000 ms gives false.
        return diffMs >= 0 && diffMs < COUNTDOWN_SECONDS * 1000L;
    }

    /** 记录当前时间为最后一次发送验证码的时间戳 */
    protected void recordCodeSentAt() {
        String phone = getIntentPhone();
        if (!TextUtils.isEmpty(phone)) {
            // Nothing is stored for an empty phone, so isRecentlyCodeSent stays false for it.
            PreferenceUtil.saveLastSendCodeAt(this, phone, System.currentTimeMillis());
        }
    }

    // ================= 重新发送点击 =================

    /** 绑定"重新发送"按钮点击事件，冷却中忽略点击 */
    protected void setupResendClick() {
        tvResend.setOnClickListener(v -> {
            // The timer field doubles as the cooldown flag, blocking clicks even if the view is
            // clickable.
            if (countDownTimer != null) return;
            onSendCodeResend();
        });
    }

    /** 判断上游页面是否已发送过验证码 */
    protected boolean isUpstreamCodeSent() {
        // A missing extra reads as false.
        return getIntent().getBooleanExtra("code_sent", false);
    }

    // ================= 倒计时 =================

    /** 将"重新发送"按钮文字设为倒计时初始值 */
    protected void setResendButtonCountdown() {
        // Shows the full 60 before the timer's first tick updates it.
        tvResend.setText(getString(R.string.verify_resend_countdown, COUNTDOWN_SECONDS));
    }

    /**
     * 启动倒计时定时器。
     * 期间按钮灰色不可点击，每秒刷新剩余秒数，结束后恢复可点击。
     */
    protected void startCountdown() {
        // 进入冷却状态：灰色、不可点击
        tvResend.setClickable(false);
        tvResend.setTextColor(getResources().getColor(android.R.color.darker_gray, getTheme()));

        // Runs 60,000 ms in 1,000 ms steps; the assignment makes the click guard active right
        // away.
        countDownTimer = new CountDownTimer(COUNTDOWN_SECONDS * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so 59,500 ms shows 60 and 400 ms shows 1 rather than 0.
                int seconds = (int) Math.ceil(millisUntilFinished / 1000.0);
                tvResend.setText(getString(R.string.verify_resend_countdown, seconds));
            }

            @Override
            public void onFinish() {
                // 恢复可点击状态
                tvResend.setClickable(true);
                tvResend.setTextColor(getResources().getColor(R.color.primary_blue, getTheme()));
                tvResend.setText(R.string.verify_resend_idle);
                // Clearing the field lets the next resend click through.
                countDownTimer = null;
            }
        }.start();
    }

    /** 恢复"重新发送"按钮为可点击状态 */
    protected void restoreResendButton() {
        // Only resets the view; it does not touch countDownTimer.
        tvResend.setClickable(true);
        tvResend.setTextColor(getResources().getColor(R.color.primary_blue, getTheme()));
        tvResend.setText(R.string.verify_resend_idle);
    }

    /** 取消并清理当前倒计时，并恢复按钮 */
    protected void cancelPendingResend() {
        if (countDownTimer != null) {
            // A cancelled CountDownTimer does not call onFinish, so the field is cleared here
            // instead.
            countDownTimer.cancel();
            countDownTimer = null;
        }
        restoreResendButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from writing into tvResend after the activity is gone; the field is
        // left set.
        if (countDownTimer != null) countDownTimer.cancel();
    }
}
