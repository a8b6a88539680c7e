// Stand-in for androidx.core.graphics.drawable.RoundedBitmapDrawable: draws a bitmap with
// rounded corners (or as a circle) through a BitmapShader.
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Unlike androidx, there is no setGravity, setTargetDensity or setMipMap here.
 */
public class RoundedBitmapDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final BitmapShader mShader;
    private final Matrix mMatrix = new Matrix();
    private final RectF mDstRect = new RectF();
    private final int mWidth;
    private final int mHeight;
    private float mCornerRadius;
    private boolean mCircular;

    RoundedBitmapDrawable(Resources res, Bitmap bitmap) {
        mBitmap = bitmap;
        int density = res != null ? res.getDisplayMetrics().densityDpi : 160;
        if (bitmap != null) {
            mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mWidth = bitmap.getScaledWidth(density);
            mHeight = bitmap.getScaledHeight(density);
        } else {
            mShader = null;
            mWidth = mHeight = -1;
        }
        mPaint.setShader(mShader);
    }

    public final Paint getPaint() { return mPaint; }

    public final Bitmap getBitmap() { return mBitmap; }

    public void setAntiAlias(boolean aa) { mPaint.setAntiAlias(aa); invalidateSelf(); }

    public boolean hasAntiAlias() { return mPaint.isAntiAlias(); }

    /**
     * In androidx, setCircular(false) also resets the corner radius to 0; here, turning circular
     * off keeps the radius last computed from the bounds.
     */
    public void setCircular(boolean circular) {
        mCircular = circular;
        if (circular) {
            updateCircularRadius(getBounds());
        }
        invalidateSelf();
    }

    public boolean isCircular() { return mCircular; }

    public void setCornerRadius(float cornerRadius) {
        mCircular = false;
        mCornerRadius = cornerRadius;
        invalidateSelf();
    }

    public float getCornerRadius() { return mCornerRadius; }

    private void updateCircularRadius(Rect bounds) {
        mCornerRadius = Math.min(bounds.width(), bounds.height()) / 2f;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (mCircular) {
            updateCircularRadius(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        Rect b = getBounds();
        if (mCircular) {
            int size = Math.min(b.width(), b.height());
            mDstRect.set(b.centerX() - size / 2f, b.centerY() - size / 2f, b.centerX() + size / 2f, b.centerY() + size / 2f);
        } else {
            mDstRect.set(b);
        }
        mMatrix.setScale(mDstRect.width() / mBitmap.getWidth(), mDstRect.height() / mBitmap.getHeight());
        mMatrix.postTranslate(mDstRect.left, mDstRect.top);
        mShader.setLocalMatrix(mMatrix);
        canvas.drawRoundRect(mDstRect, mCornerRadius, mCornerRadius, mPaint);
    }

    @Override
    public int getIntrinsicWidth() { return mWidth; }

    @Override
    public int getIntrinsicHeight() { return mHeight; }

    @Override
    public void setAlpha(int alpha) { mPaint.setAlpha(alpha); invalidateSelf(); }

    @Override
    public int getAlpha() { return mPaint.getAlpha(); }

    @Override
    public void setColorFilter(ColorFilter cf) { mPaint.setColorFilter(cf); invalidateSelf(); }

    @Override
    public int getOpacity() {
        if (mCircular || mCornerRadius > 0.05f || mBitmap == null || mBitmap.hasAlpha() || mPaint.getAlpha() < 255) {
            return PixelFormat.TRANSLUCENT;
        }
        return PixelFormat.OPAQUE;
    }
}
