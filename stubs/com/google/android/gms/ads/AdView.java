// Stand-in for the Google Mobile Ads SDK, which is not served here: a banner view that contacts
// no ad network. loadAd answers on the main looper: a unit id that is not of the form
// "ca-app-pub-..." fails with ERROR_CODE_INVALID_REQUEST, any other id "loads" a placeholder, a solid strip with "Ad" centred.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A plain View, while the SDK's AdView is a ViewGroup, so it can hold no child views.
 */
public class AdView extends View {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint stripPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private AdRequest lastRequest;
    private boolean loaded;

    public AdView(Context context) {
        super(context);
        stripPaint.setColor(Color.rgb(0x45, 0x5A, 0x64));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * This can be set again here. The SDK's AdView throws IllegalStateException when the unit id
     * is set a second time.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
        final String unitId = adUnitId;
        mainHandler.post(() -> {
            if (unitId == null || !unitId.startsWith("ca-app-pub-")) {
                loaded = false;
                invalidate();
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                            "Invalid ad unit id", "banner request, unit id " + unitId));
                }
                return;
            }
            loaded = true;
            invalidate();
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    /** True when the last request asked for a collapsible banner (network extra "collapsible"). */
    public boolean isCollapsible() {
        return lastRequest != null && lastRequest.hasNetworkExtra("collapsible");
    }

    /** Nothing refreshes in the background here, so there is nothing to pause. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
        mainHandler.removeCallbacksAndMessages(null);
        loaded = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthPx = 0;
        int heightPx = 0;
        if (adSize != null) {
            float density = getResources().getDisplayMetrics().density;
            widthPx = Math.round(adSize.getWidth() * density);
            heightPx = Math.round(adSize.getHeight() * density);
        }
        setMeasuredDimension(resolveSize(widthPx, widthMeasureSpec),
                resolveSize(heightPx, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!loaded) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, h, stripPaint);
        textPaint.setTextSize(h * 0.5f);
        float baseline = h / 2f - (textPaint.ascent() + textPaint.descent()) / 2f;
        canvas.drawText("Ad", w / 2f, baseline, textPaint);
    }
}
