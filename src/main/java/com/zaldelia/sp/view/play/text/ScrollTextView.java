package com.zaldelia.sp.view.play.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zaldelia.sp.R;
import com.zaldelia.sp.common.WeakHandler;

/**
 * Single-line marquee: the text enters at the right edge and moves left until it has left the
 * view. At the end of each pass message 1000 goes to the handler given by setHandler, and the
 * next pass starts again from the right edge.
 */
public class ScrollTextView extends TextView {
    public static final int MSG_PASS_END = 1000;
    /**
     * Scroll speed in dp per second.
     */
    private static final float SPEED_DP = 80f;
    private static final long FRAME_MS = 16;

    private WeakHandler handler;
    private String scrollText = "";
    private float offsetX;
    private boolean restartPending = true;
    private long lastFrameTime;
    private boolean scrolling = false;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            if (getWidth() > 0) {
                if (restartPending) {
                    offsetX = getWidth();
                    restartPending = false;
                } else {
                    offsetX -= SPEED_DP * getResources().getDisplayMetrics().density * (now - lastFrameTime) / 1000f;
                    if (offsetX + getPaint().measureText(scrollText) <= 0) {
                        offsetX = getWidth();
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_PASS_END);
                        }
                    }
                }
                invalidate();
            }
            lastFrameTime = now;
            postDelayed(this, FRAME_MS);
        }
    };

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }

    /**
     * Shows the text and starts its scrolling from the right edge. Empty text stops scrolling.
     */
    public void setText(String text) {
        super.setText(text);
        scrollText = text == null ? "" : text.replace('\n', ' ');
        stopScroll();
        if (scrollText.length() > 0) {
            restartPending = true;
            scrolling = true;
            lastFrameTime = SystemClock.uptimeMillis();
            post(frame);
        }
    }

    /**
     * 1 is the red style (white text); any other value is the black style (red text).
     */
    public void setTextStyle(int textStyle) {
        int color = ContextCompat.getColor(getContext(), textStyle == 1 ? R.color.white : R.color.zimu_red_border);
        int shadow = ContextCompat.getColor(getContext(), textStyle == 1 ? R.color.white : R.color.red_font);
        setTextColor(color);
        setShadowLayer(4f, 0, 0, shadow);
    }

    public void setHandler(WeakHandler handler) {
        this.handler = handler;
    }

    public void stopScroll() {
        scrolling = false;
        removeCallbacks(frame);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!scrolling && restartPending) {
            return;
        }
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(scrollText, offsetX, baseline, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopScroll();
        super.onDetachedFromWindow();
    }
}
