/*
 * Sets alpha, translation and scale for each page from its position, where 0 is centred, -1 is one
 * page to the left and 1 is one page to the right.
 */
package com.telleria.circlehome.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page transformer of the onboarding cards: the card leaving fades and shrinks a little while
 * the next one slides in over it.
 */
public class CardPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1f || position >= 1f) {
            // Off screen
            page.setAlpha(0f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else if (position <= 0f) {
            // Leaving to the left: keep it in place, fade and shrink it
            page.setAlpha(1f + position);
            // Moves the page against the pager's scroll so it stays in place; for example, at -0.5
            // on a 1000 px page it moves right by 500.
            page.setTranslationX(page.getWidth() * -position);
            // Scale goes from 1 at position 0 to MIN_SCALE at -1; at -0.5 it is 0.85 + 0.15 * 0.5
            // = 0.925, while alpha is 0.5.
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - Math.abs(position));
            page.setScaleX(scale);
            page.setScaleY(scale);
        } else {
            // Coming in from the right: the default slide
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        }
    }
}
