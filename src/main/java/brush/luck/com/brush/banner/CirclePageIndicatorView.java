/*
 * Draws a row of dots, one per real banner image, with the dot of the current image in a darker
 * paint. It reads the count from the attached BannerPagerAdapter and folds the pager's virtual
 * position into that range by modulo. setViewPager must be called after the pager has its adapter,
 * and each page selection then triggers a redraw. When the size is not set exactly, it is derived
 * from the dot count, radius and margin.
 */
package brush.luck.com.brush.banner;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import brush.luck.com.brush.R;

/**
 * 进度指示器
 */
public class CirclePageIndicatorView extends View implements ViewPager.OnPageChangeListener {

    public static final String EXCEPTION_VIEWPAGER_NO_NULL = "view pager can not be null";
    public static final String EXCEPTION_VIEWPAGER_ADAPTER_WRONG = "view pager adapter should be BannerPagerAdapter";

    /**
     * Radius and gap are in pixels and are set only by the constructors that take attributes.
     */
    private float mRadius;
    private float mCircleMargin;
    private final Paint mPaintNormal = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager mViewPager;

    public CirclePageIndicatorView(Context context) {
        super(context);
    }

    public CirclePageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources resources = getResources();
        int defaultNormalColor = resources.getColor(R.color.light_gray);
        int defaultSelectedColor = resources.getColor(R.color.gray);
        mPaintNormal.setAntiAlias(true);
        mPaintNormal.setColor(defaultNormalColor);
        mPaintSelected.setAntiAlias(true);
        mPaintSelected.setColor(defaultSelectedColor);

        // With these fixed sizes each dot is 16 px across, and dots are 4 px apart.
        mRadius = 8f;
        mCircleMargin = 4f;
    }

    public CirclePageIndicatorView(Context context, AttributeSet attrs) {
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
        // With 3 images, virtual item 10 gives dot 1.
        position = position % count;

        return position;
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
            int currentPosition = getPosition(mViewPager.getCurrentItem());
            // Dot i is centred at radius + i × (2 × radius + margin) plus the left padding, which
            // gives 8, 28 and 48 px with no padding.
            float xCurrent = 0f;
            for (int i = 0; i < count; i++) {
                if(i == currentPosition)
                    canvas.drawCircle(mRadius + xCurrent + getPaddingLeft(),
                            mRadius + getPaddingTop() , mRadius, mPaintSelected);
                else
                    canvas.drawCircle(mRadius + xCurrent + getPaddingLeft(),
                            mRadius + getPaddingTop() , mRadius, mPaintNormal);
                // Every dot, selected or not, uses the same step, so the highlight never shifts
                // the row.
                xCurrent += 2 * mRadius + mCircleMargin;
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
            // setOnPageChangeListener replaces any listener set earlier through the same method on
            // that pager.
            this.mViewPager.setOnPageChangeListener(this);
        } else {
            throw new RuntimeException(EXCEPTION_VIEWPAGER_ADAPTER_WRONG);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureLong(widthMeasureSpec), measureShort(heightMeasureSpec));
    }

    private int measureLong(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Exact sizes are kept as given. Without a pager there is no count to measure from, so the
        // spec size is used.
        if (specMode == MeasureSpec.EXACTLY || mViewPager == null) {
            result = specSize;
        } else {
            BannerPagerAdapter adapter = (BannerPagerAdapter) mViewPager.getAdapter();
            int count = adapter.getActualCount();
            if (count != 0) {
                // Three dots with no padding give 3 × 16 + 2 × 4 + 1 = 57 px. No images give zero
                // width.
                result = (int) (getPaddingLeft() + getPaddingRight()
                        + (count * 2 * mRadius) + (count - 1) * mCircleMargin + 1);
            } else {
                result = 0;
            }
        }

        return result;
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
                // The row is one dot tall: 16 px plus padding plus 1, which is 17 px with no
                // padding.
                result = (int) (getPaddingTop() + getPaddingBottom() + (2 * mRadius) + 1);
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
        // Redraws so the highlight follows the newly selected page.
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
