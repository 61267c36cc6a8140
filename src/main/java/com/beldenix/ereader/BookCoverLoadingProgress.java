/*
 * Shows a book cover with a progress bar over it while a book loads. Each public method posts its
 * work to the view's message queue, so callers on any thread get the UI change later on the UI
 * thread, in posting order. The container starts invisible and becomes visible on show or on the
 * first progress update; hide resets it one second later. The private UI methods catch and print
 * every exception instead of passing it on.
 */
package com.beldenix.ereader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class BookCoverLoadingProgress extends ConstraintLayout
{
    private View coverContainer;
    private ImageView coverImageView;
    private ProgressBarView progressView;
    private int backgroundColor;

    public BookCoverLoadingProgress(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public BookCoverLoadingProgress(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Inflates the layout attached to this view, so getChildAt(0) is the inflated root and both id
     * lookups search inside it.
     */
    private void init(Context context, AttributeSet attrs)
    {
        LayoutInflater
            .from(context)
            .inflate(
                R.layout.book_cover_loading_progress,
                this,  // we are the parent
                true); // attach inflated layout to parent (i.e. us)

        // Kept so showCover can re-apply the same background later.
        this.backgroundColor = context.getResources().getColor(R.color.backgroundPrimaryNight);
        this.coverContainer = getChildAt(0);
        this.coverImageView = (ImageView) coverContainer.findViewById(R.id.bookCoverImageView);
        this.progressView = (ProgressBarView) coverContainer.findViewById(R.id.loadingBookProgressBarView);

        // Progress view's width should be 2/3 screen width
        progressView.getLayoutParams().width = (int) (2.0f * Resources.getSystem().getDisplayMetrics().widthPixels / 3.0f);

        // starting cover background
        coverImageView.setBackgroundColor(backgroundColor);

        // reset the states
        progressView.setPercentage(0.0f);

        // start with it being hidden
        coverContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the container and zeroes the bar but leaves the last cover bitmap set.
     */
    private void resetCover()
    {
        try
        {
            coverContainer.setVisibility(View.INVISIBLE);
            progressView.setPercentage(0.0f);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void applyCover(Bitmap bmp)
    {
        try
        {
            coverImageView.setImageBitmap(bmp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The first update makes the container visible; progress is a percent, which ProgressBarView
     * divides by 100.
     */
    private void updateProgress(float progress)
    {
        try
        {
            if (coverContainer.getVisibility() == View.INVISIBLE)
            {
                coverContainer.setVisibility(View.VISIBLE);
            }
            progressView.setPercentage(progress);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Passes the four counts to ProgressBarView, which turns them into a fraction.
     */
    private void updateProgressValues(int pageSetIndex, int pageSetCount, int pagesCompleted, int totalPageCount)
    {
        try
        {
            if (coverContainer.getVisibility() == View.INVISIBLE)
            {
                coverContainer.setVisibility(View.VISIBLE);
            }
            progressView.setPercentage(pageSetIndex, pageSetCount, pagesCompleted, totalPageCount);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showCover()
    {
        try
        {
            // restore the starting cover background
            coverImageView.setBackgroundColor(backgroundColor);
            coverContainer.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The reset runs one second later; updates posted within that second run first, and the reset
     * still hides the container after them.
     */
    public void hide()
    {
        postDelayed(() -> {
            resetCover();
        }, 1000L);
    }

    public void setCover(final Bitmap bmp)
    {
        post(() -> applyCover(bmp));
    }

    public void setProgress(float progress)
    {
        post(() -> updateProgress(progress));
    }

    public void setProgress(final int pageSetIndex, final int pageSetCount, final int pagesCompleted, final int totalPageCount)
    {
        post(() -> updateProgressValues(pageSetIndex, pageSetCount, pagesCompleted, totalPageCount));
    }

    public void show()
    {
        post(() -> showCover());
    }
}
