/*
 * Custom view that paints a vertical card: a bordered QR code square with an optional logo at its
 * centre, a room name, a refresh hint, a banner image fetched from a URL, and a footer line.
 * onDraw runs the draw steps in a fixed order because each step takes its y position from a
 * coordinate stored by the step before it (roomTextY, then hintTextY, then commercialTop). The
 * logo and banner are fetched on background threads. onDraw starts each fetch once its setter has
 * armed a flag, and the worker calls postInvalidate when it finishes. Touches are hit-tested
 * against the QR code and banner rectangles and reported through the nested OnClickListener.
 */
package com.beltabex.sdk.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.beltabex.sdk.R;
import com.beltabex.sdk.util.ImageUtils;
import com.beltabex.sdk.util.QRCodeUtils;
import com.beltabex.sdk.util.ScreenUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class KeyFetcherView extends View {
    private int viewWidth;
    private int viewHeight;
    private String qrCodeText;
    private Paint borderPaint;
    private Paint backgroundPaint;
    private String roomText;
    private Paint roomPaint;
    private String refreshHint = "点击二维码可刷新";
    private Paint hintPaint;
    private Paint logoPaint;
    private Paint commercialPaint;
    private Paint copyrightPaint;
    // 二维码边长
    private int qrCodeSize;
    private int commercialWidth;
    private int commercialHeight;
    // 二维码顶高
    private int qrCodeTop;
    private int roomTextY;
    private int hintTextY;
    private int commercialTop;
    /**
     * Both flags start false, so until setShowQRCode(true) the QR area is only an empty white
     * square, and the logo stays hidden until setShowLogo(true).
     */
    private boolean qrCodeShown = false;
    private boolean logoShown = false;
    private final int themeColor = Color.parseColor("#957D52");
    /**
     * Set by setLogo and cleared by loadLogo, so each setLogo call starts at most one fetch.
     */
    private boolean logoLoading;
    private boolean commercialLoading;
    /**
     * Volatile because the fetch thread writes it while onDraw reads it on the UI thread.
     */
    private volatile Bitmap logoBitmap = null;
    private String logoPath = null;
    private volatile Bitmap commercialBitmap = null;
    private String commercialPath = null;

    private OnClickListener clickListener;

    public KeyFetcherView(Context context) {
        this(context, null);
    }

    public KeyFetcherView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyFetcherView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec size whatever the mode, so under wrap_content the view takes the full size
        // the parent offers.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Keep this order: drawRoomName sets roomTextY, drawRefreshHint derives hintTextY from it,
        // and drawCommercial derives commercialTop from hintTextY.
        drawBackground(canvas, false);
        drawQRCode(canvas, false);
        drawLogo(canvas, false);
        drawRoomName(canvas, false);
        drawRefreshHint(canvas, false);
        drawCommercial(canvas, false);
        drawCopyright(canvas, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are screen-relative; the view's on-screen origin from
        // getLocationOnScreen puts them in the same frame as the hit rectangles.
        double rawX = event.getRawX();
        double rawY = event.getRawY();
        int[] location = new int[2];
        getLocationOnScreen(location);
        // The checks run for every motion event inside an area, not only taps, and each area is
        // tested on its own.
        if(isInQRCodeArea(rawX, rawY, location)) {
            if(clickListener != null)
                clickListener.onQRCodeViewClick();
        }

        if(isInCommercialArea(rawX, rawY, location)) {
            if(clickListener != null)
                clickListener.onCommercialViewClick();
        }
        // The return value comes from the default View handling, so this method does not decide
        // whether the gesture is consumed.
        return super.onTouchEvent(event);
    }

    private void initPaints() {
        logoPaint = new Paint();
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#EDEEF1"));
        borderPaint = new Paint();
        roomPaint = new Paint();
        roomPaint.setTextSize(ScreenUtils.sp2px(getContext(), 14));
        roomPaint.setColor(Color.BLACK);
        hintPaint = new Paint();
        hintPaint.setColor(themeColor);
        hintPaint.setTextSize(ScreenUtils.sp2px(getContext(), 14));
        copyrightPaint = new Paint();
        copyrightPaint.setColor(themeColor);
        copyrightPaint.setTextSize(ScreenUtils.sp2px(getContext(), 12));
        // Sizes are converted from dp once at construction. qrCodeTop and the logo margin are both
        // 16dp, and the logo centring in drawLogo depends on that match.
        qrCodeSize = ScreenUtils.dp2px(getContext(), 178);
        commercialWidth = ScreenUtils.dp2px(getContext(), 300);
        commercialHeight = ScreenUtils.dp2px(getContext(), 100);
        qrCodeTop = ScreenUtils.dp2px(getContext(), 16);
    }

    /**
     * Example: with viewWidth 1080 and qrCodeSize 534, x must fall between 273 and 807 plus the
     * view's screen left.
     */
    private boolean isInQRCodeArea(double x, double y, int[] location) {
        // rawX and rawY are relative to the screen, so the bounds are shifted by the view's left and
        // top on screen.
        return x > (viewWidth - qrCodeSize) / 2 + location[0] && x < (viewWidth + qrCodeSize) / 2 + location[0] && y > qrCodeTop + location[1] && y < qrCodeTop + qrCodeSize + location[1];
    }

    private boolean isInCommercialArea(double x, double y, int[] location) {
        // commercialTop is written only by drawCommercial, so before the first draw it is 0 and
        // this rectangle lies at the top of the view.
        return x > (viewWidth - commercialWidth) / 2 + location[0] && x < (viewWidth + commercialWidth) / 2 + location[0] && y > commercialTop + location[1] && y < commercialTop + commercialHeight + location[1];
    }

    private void drawBackground(Canvas canvas, boolean DEBUG) {
        if(DEBUG) {
            return;
        }
        canvas.drawRect(0, 0, viewWidth, viewHeight, backgroundPaint);
    }

    private void drawQRCode(Canvas canvas, boolean DEBUG) {
        if(DEBUG) {
            return;
        }
        // 绘制边框
        borderPaint.setColor(Color.parseColor("#e6e6e6"));
        // The grey rectangle reaches 3px past each side, 1px above and 4px below the square; the
        // white square painted next leaves it visible as a frame.
        canvas.drawRect((viewWidth - qrCodeSize) / 2 - 3, qrCodeTop - 1, (viewWidth + qrCodeSize) / 2 + 3, qrCodeTop + qrCodeSize + 4, borderPaint);
        borderPaint.setColor(Color.WHITE);
        canvas.drawRect((viewWidth - qrCodeSize) / 2, qrCodeTop, (viewWidth + qrCodeSize) / 2, qrCodeTop + qrCodeSize, borderPaint);
        // When hidden, the QR area is just the framed white square.
        if(!qrCodeShown) return;
        if(qrCodeText != null) {
            // 绘制二维码
            borderPaint.setColor(Color.BLACK);
            // The QR bitmap is regenerated from the text on every draw, at qrCodeSize on both
            // sides.
            canvas.drawBitmap(QRCodeUtils.createBitmapFromStr(qrCodeText, qrCodeSize, qrCodeSize), (viewWidth - qrCodeSize) / 2, qrCodeTop, borderPaint);
        }
    }

    private void drawLogo(Canvas canvas, boolean DEBUG) {
        if (DEBUG) {
            return;
        }
        if(!logoShown) return;
        // logo外围空白
        int margin = ScreenUtils.dp2px(getContext(), 16);
        // 绘制logo
        int size = ScreenUtils.dp2px(getContext(), 40);
        // A fetch starts only from here, so a setLogo call made while the logo is hidden waits
        // until it is shown.
        loadLogo(logoPath);
        if(logoBitmap != null) {
            // The logo is centred on the QR square. Example: with qrCodeSize 178dp and size 40dp,
            // its top is 16 + 69 = 85dp.
            canvas.drawBitmap(ImageUtils.resize(logoBitmap, size, size), (viewWidth - size) / 2, margin + (qrCodeSize - size) / 2, logoPaint);
        }
    }

    private void drawRoomName(Canvas canvas, boolean DEBUG) {
        if(DEBUG) {
            return;
        }
        // Even without a room name, roomTextY is still computed, so the hint and banner below keep
        // the same positions.
        boolean roomShown = true;
        Rect textBound = new Rect();
        int textHeight;
        int textWidth;
        if(TextUtils.isEmpty(roomText)) {
            // 如果没有房间名称传入, 依然获取房间名称本来的高度(像素)
            roomShown = false;
            String text = "233";
            // Only the first two characters of the placeholder are measured, just to get a text
            // line height.
            roomPaint.getTextBounds(text, 0, 2, textBound);
            textWidth = textBound.width();
            textHeight = textBound.height();
            } else {
            roomPaint.getTextBounds(roomText, 0, roomText.length(), textBound);
            textWidth = textBound.width();
            textHeight = textBound.height();
        }
        // 房间名称在y轴上的位置
        roomTextY = qrCodeTop + qrCodeSize + ScreenUtils.dp2px(getContext(), 24) + textHeight;
        // 如果没有房间名称, 不会绘制房间名称
        if(!roomShown) {
            // The early return comes after roomTextY is set, because drawRefreshHint reads it
            // later in the same pass.
            return;
        }
        // 房间名称最长为控件宽度, 如果长度超过则等比例缩短并加上...
        if(textWidth > viewWidth) {
            // 一个字符的平均宽度
            float avgCharLen = (float) textWidth / roomText.length();
            // Example: text 600px wide with 20 characters averages 30px per character; at
            // viewWidth 450 that fits 15, and 15 - 5 keeps 10 characters before the ellipsis.
            int cutStrLen = Math.max(0, (int) (viewWidth / avgCharLen) - 5);
            // The field itself is overwritten, so later draws measure the shortened text.
            roomText = roomText.substring(0, cutStrLen) + "...";
        }
        // 必须重新获取, 因为房间名称可能已被截短
        // 重新获取房间名称的占用空间
        roomPaint.getTextBounds(roomText, 0, roomText.length(), textBound);
        textWidth = textBound.width();
        // 绘制房间名称
        canvas.drawText(roomText, (viewWidth - textWidth) / 2, roomTextY, roomPaint);
    }

    private void drawRefreshHint(Canvas canvas, boolean DEBUG) {
        if(DEBUG) {
            return;
        }
        // 绘制刷新提示
        Rect hintTextBound = new Rect();
        hintPaint.getTextBounds(refreshHint, 0, refreshHint.length(), hintTextBound);
        int hintTextWidth = hintTextBound.width();
        int hintTextHeight = hintTextBound.height();
        // 绘制的y轴位置
        int textMargin = ScreenUtils.dp2px(getContext(), 16);
        // roomTextY must already be updated by drawRoomName in this pass, and the hintTextY set
        // here places the banner.
        hintTextY = roomTextY + textMargin + hintTextHeight;
        // 绘制文本
        canvas.drawText(refreshHint, (viewWidth - hintTextWidth) / 2, hintTextY, hintPaint);
    }

    /**
     * Recomputes commercialTop on every draw; isInCommercialArea reads it for banner hit tests.
     */
    private void drawCommercial(Canvas canvas, boolean DEBUG) {
        if(DEBUG) {
            return;
        }
        // 绘制广告图片
        int commercialMargin = ScreenUtils.dp2px(getContext(), 8);
        // 广告图片左上角的位置
        commercialTop = hintTextY + commercialMargin;

        loadCommercial(commercialPath);
        if(commercialBitmap != null)
            canvas.drawBitmap(ImageUtils.resize(commercialBitmap, commercialWidth, commercialHeight), (viewWidth - commercialWidth) / 2, commercialTop, logoPaint);
    }

    private void drawCopyright(Canvas canvas, boolean DEBUG) {
        if(DEBUG) {
            return;
        }
        String copyrightText = "© 2014–2018 Example Corp.";
        Rect copyrightTextBound = new Rect();
        copyrightPaint.getTextBounds(copyrightText, 0, copyrightText.length(), copyrightTextBound);
        int copyrightTextWidth = copyrightTextBound.width();
        int margin = ScreenUtils.dp2px(getContext(), 16);
        // The footer baseline sits 16dp above the bottom edge, independent of the layout above it.
        canvas.drawText(copyrightText, (viewWidth - copyrightTextWidth) / 2, viewHeight - margin, copyrightPaint);
    }

    public void setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * No redraw is requested here; the new text appears on the next draw.
     */
    public void setQRCode(String qrCode) {
        this.qrCodeText = qrCode;
    }

    /**
     * Unlike setQRCode, this also requests a redraw. postInvalidate allows the call from a
     * background thread.
     */
    public void updateQRCode(String qrCode) {
        setQRCode(qrCode);
        postInvalidate();
    }

    /**
     * Takes effect on the next draw, where long text may be shortened in place.
     */
    public void setRoom(String room) {
        this.roomText = room;
    }

    public void setShowQRCode(boolean isShow) {
        this.qrCodeShown = isShow;
        postInvalidate();
    }

    public void setShowLogo(boolean isShow) {
        this.logoShown = isShow;
        postInvalidate();
    }

    public boolean isShowQRCode() {
        return qrCodeShown;
    }

    /**
     * Only arms the flag. The fetch begins on the next draw in which the logo is shown.
     */
    public void setLogo(String logo) {
        logoLoading = true;
        this.logoPath = logo;
    }

    /**
     * Arms the banner fetch, which begins on the next draw, since the banner has no show flag.
     */
    public void setCommercial(String commercial) {
        commercialLoading = true;
        this.commercialPath = commercial;
    }

    /**
     * This runs on every draw but only starts a fetch while logoLoading is true, and clears the
     * flag, so each setLogo starts one fetch. The worker calls postInvalidate, because it is off
     * the UI thread, so the next draw shows the bitmap. A non-200 response keeps the previous
     * bitmap.
     */
    private void loadLogo(final String url) {
        if(!logoLoading) {
            return;
        }
        logoLoading = false;
        new Thread() {
            @Override
            public void run() {
                try {
                    URL icon = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) icon.openConnection();
                    connection.setConnectTimeout(5 * 1000);
                    connection.setRequestMethod("GET");
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // 将图片流解码为Bitmap
                        InputStream inputStream = connection.getInputStream();
                        // decodeStream returns null for data it cannot decode, which leaves no
                        // logo to draw.
                        logoBitmap = BitmapFactory.decodeStream(inputStream);
                    }
                    connection.disconnect();
                    postInvalidate();
                } catch (Exception e) {
                    // Any exception, including a null or malformed URL, switches to the logo
                    // bundled as a resource.
                    logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_beltabex_logo);
                    postInvalidate();
                }
            }
        }.start();
    }

    private void loadCommercial(final String url) {
        if(!commercialLoading) {
            return;
        }
        commercialLoading = false;
        new Thread() {
            @Override
            public void run() {
                try {
                    URL commercial = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) commercial.openConnection();
                    connection.setConnectTimeout(5 * 1000);
                    connection.setRequestMethod("GET");
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // 将图片流解码为Bitmap
                        InputStream inputStream = connection.getInputStream();
                        // Replaces any previous banner only on a 200 response; other status codes
                        // keep the old bitmap.
                        commercialBitmap = BitmapFactory.decodeStream(inputStream);
                    }
                    connection.disconnect();
                    postInvalidate();
                } catch (Exception e) {
                    // Unlike the logo, a failure removes the banner, but its rectangle still
                    // reacts to touches.
                    commercialBitmap = null;
                    postInvalidate();
                }
            }
        }.start();
    }

    /**
     * Callbacks are invoked from onTouchEvent, so they run on the UI thread.
     */
    public interface OnClickListener {
        void onQRCodeViewClick();
        void onCommercialViewClick();
    }
}
