/*
 * Draws a banner caption bar: the caption of the current image on the left and a row of dots near
 * the right edge of the display, over a background colour taken from resources. Dot count and
 * current index come from the attached BannerPagerAdapter, folded by modulo as in the pager. The
 * caption is the entry of setContentList at that index. The current dot is larger and white, and
 * the rest are smaller and light gray. Only the height is measured from the dots.
 */
package brush.luck.com.brush.banner;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import brush.luck.com.brush.R;

import java.util.List;

/**
 * 进度指示器
 */
public class CourseCirclePageIndicatorView extends View implements ViewPager.OnPageChangeListener {

    public static final String EXCEPTION_VIEWPAGER_NO_NULL = "view pager can not be null";
    public static final String EXCEPTION_VIEWPAGER_ADAPTER_WRONG = "view pager adapter should be BannerPagerAdapter";

    /**
     * Extra space in pixels. Half of it goes above the dots and to the right of the row, and two
     * fifths of it is the caption's left inset.
     */
    private static final int DEFAULT_PADDING = 60;

    /**
     * Captions are indexed like the real images; a missing entry only hides the caption.
     */
    private List<String> mContentList;

    private float mRadius;
    private float mSelectedRadius;
    private float mCircleMargin;
    private final Paint mPaintNormal = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager mViewPager;

    private Rect mBounds = new Rect();

    public CourseCirclePageIndicatorView(Context context) {
        super(context);
    }

    public CourseCirclePageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources resources = getResources();
        int defaultNormalColor = resources.getColor(R.color.light_gray);
        int defaultSelectedColor = resources.getColor(R.color.white);
        mPaintNormal.setAntiAlias(true);
        mPaintNormal.setColor(defaultNormalColor);
        mPaintNormal.setTextSize(36);
        mPaintText.setAntiAlias(true);
        mPaintText.setColor(defaultSelectedColor);
        // Caption text is white and 36 px.
        mPaintText.setTextSize(36);
        mPaintSelected.setAntiAlias(true);
        mPaintSelected.setColor(defaultSelectedColor);

        // Selected dots are 20 px across and the others 16 px, with 10 px between them.
        mRadius = 8f;
        mSelectedRadius = 10f;
        mCircleMargin = 10f;

        setBackgroundColor(getResources().getColor(R.color.banner_transparent_gray));
    }

    public CourseCirclePageIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 获取ViewPager滚动页面的有效索引
     * @param position 索引
     * @return
     */
    private int getPosition(int position) {
        BannerPagerAdapter bannerPagerAdapter = (BannerPagerAdapter) mViewPager.getAdapter();
        int count = bannerPagerAdapter.getActualCount();
        position = position % count;

        return position;
    }

    public void setContentList(List<String> content) {
       mContentList = content;
    }

    /**
     * 添加小圆点
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(null != mViewPager) {
            BannerPagerAdapter adapter = (BannerPagerAdapter) mViewPager.getAdapter();
            int count = adapter.getActualCount();
            // With no image there is no dot and no caption to draw.
            int currentPosition = count == 0 ? 0 : getPosition(mViewPager.getCurrentItem());
            /* 获取分辨率 */
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            // The width of the dot row plus padding. With 3 dots and no padding it is 20 + 2 × 16
            // + 2 × 10 + 1 = 73 px.
            int inputWidth = (int) (getPaddingLeft() + getPaddingRight() +
                    (2 * mSelectedRadius) + (2 * mRadius * (count - 1)) +
                    (count - 1) * mCircleMargin + 1);
            // The row is placed from the display width, not the view width. On a 1080 px screen
            // the row starts at 1080 − 73 − 30 = 977.
            float xCurrent = width - inputWidth - DEFAULT_PADDING / 2;
            for (int i = 0; i < count; i++) {
                // Each dot advances xCurrent by its own diameter plus the margin, so the larger
                // selected dot pushes the later dots 4 px to the right.
                if(i == currentPosition) {
                    // All dots share the centre line of the selected dot, which is 10 + 30 = 40 px
                    // from the top with no padding.
                    canvas.drawCircle(mSelectedRadius + xCurrent + getPaddingLeft(),
                            mSelectedRadius + getPaddingTop() + DEFAULT_PADDING / 2, mSelectedRadius, mPaintSelected);
                    xCurrent += 2 * mSelectedRadius + mCircleMargin;
                } else {
                    canvas.drawCircle(mRadius + xCurrent + getPaddingLeft(),
                            mSelectedRadius + getPaddingTop() + DEFAULT_PADDING / 2, mRadius, mPaintNormal);
                    xCurrent += 2 * mRadius + mCircleMargin;
                }

            }
            // The size check keeps a short or missing caption list from throwing.
            if (null != mContentList && mContentList.size() > currentPosition) {
                /* 绘制指示器文字 */
                mPaintText.getTextBounds(mContentList.get(currentPosition),
                        0, mContentList.get(currentPosition).length(), mBounds);
                Paint.FontMetricsInt fontMetrics = mPaintText.getFontMetricsInt();
                // Centres the font's top-to-bottom box in the measured height. top is negative, so
                // subtracting it moves the baseline below the top of the box.
                int baseline = (getMeasuredHeight() - fontMetrics.bottom + fontMetrics.top)/2 - fontMetrics.top;
                // Captions start 60 × 2 / 5 = 24 px from the left edge.
                canvas.drawText(mContentList.get(currentPosition), DEFAULT_PADDING * 2 / 5, baseline, mPaintText);
            }

        }
    }

    /**
     * 设置指示器
     * @param viewPager
     */
    public void setViewPager(ViewPager viewPager) {
        if (viewPager == null) {
            throw new IllegalArgumentException(EXCEPTION_VIEWPAGER_NO_NULL);
        }
        if (viewPager.getAdapter() instanceof BannerPagerAdapter) {
            this.mViewPager = viewPager;
            // addOnPageChangeListener keeps any other listeners already on the pager.
            this.mViewPager.addOnPageChangeListener(this);
        } else {
            throw new RuntimeException(EXCEPTION_VIEWPAGER_ADAPTER_WRONG);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec value is passed through unchanged; only the height is computed.
        setMeasuredDimension(widthMeasureSpec, measureShort(heightMeasureSpec));
    }

    private int measureShort(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY || mViewPager == null) {
            result = specSize;
        } else {
            BannerPagerAdapter adapter = (BannerPagerAdapter) mViewPager.getAdapter();
            int count = adapter.getActualCount();
            if (count != 0) {
                // Uses the normal radius plus DEFAULT_PADDING, giving 16 + 60 + 1 = 77 px with no
                // padding. That leaves room for the 20 px selected dot centred 40 px down.
                result = (int) (getPaddingTop() + getPaddingBottom() + (2 * mRadius) + DEFAULT_PADDING + 1);
            } else {
                result = 0;
            }
        }

        return result;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Redraws so that both the highlighted dot and the caption follow the new page.
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
