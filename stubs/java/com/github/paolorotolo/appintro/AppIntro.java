// Stand-in for the AppIntro library (com.github.paolorotolo.appintro): an AppCompatActivity that pages through the
// slide fragments added with addSlide in a ViewPager, with a bottom bar of Skip, page dots and Next/Done. Skip and
// Done call onSkipPressed / onDonePressed with the current slide; subclasses decide what they do (by default
// nothing). Views are built in code.
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class AppIntro extends AppCompatActivity {

    // A fixed id, so that the pager adapter finds its restored fragments after a recreation.
    private static final int PAGER_ID = 0x00a1f001;

    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    private TextView skipButton;
    private TextView nextButton;
    private TextView doneButton;
    private TextView dots;
    private boolean skipEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(this);
        pager = new ViewPager(this);
        pager.setId(PAGER_ID);
        adapter = new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After a recreation the restored fragment is shown instead of the new one.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                slides.set(position, fragment);
                return fragment;
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateBar();
            }
        });
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0x33000000);
        skipButton = barButton("SKIP");
        skipButton.setOnClickListener(v -> onSkipPressed(currentSlide()));
        dots = new TextView(this);
        dots.setTextColor(Color.WHITE);
        dots.setGravity(Gravity.CENTER);
        nextButton = barButton("NEXT");
        nextButton.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() + 1));
        doneButton = barButton("DONE");
        doneButton.setOnClickListener(v -> onDonePressed(currentSlide()));
        int side = Math.round(96 * density);
        bar.addView(skipButton, new LinearLayout.LayoutParams(side, ViewGroup.LayoutParams.MATCH_PARENT));
        bar.addView(dots, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(nextButton, new LinearLayout.LayoutParams(side, ViewGroup.LayoutParams.MATCH_PARENT));
        bar.addView(doneButton, new LinearLayout.LayoutParams(side, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(48 * density), Gravity.BOTTOM));

        setContentView(root);
        updateBar();
    }

    private TextView barButton(String text) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        TypedValue background = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            button.setBackgroundResource(background.resourceId);
        }
        button.setClickable(true);
        return button;
    }

    private Fragment currentSlide() {
        int position = pager.getCurrentItem();
        return position < slides.size() ? slides.get(position) : null;
    }

    /** Shows Skip (when enabled) and Next before the last slide, Done on it, and a dot per slide. */
    private void updateBar() {
        boolean last = pager.getCurrentItem() >= slides.size() - 1;
        skipButton.setVisibility(skipEnabled && !last ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < slides.size(); i++) {
            text.append(i == pager.getCurrentItem() ? '\u25CF' : '\u25CB');
            if (i < slides.size() - 1) {
                text.append(' ');
            }
        }
        dots.setText(text);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        adapter.notifyDataSetChanged();
        updateBar();
    }

    public void showSkipButton(boolean show) {
        skipEnabled = show;
        updateBar();
    }

    /** Slides cross-fade in place instead of sliding. */
    public void setFadeAnimation() {
        pager.setPageTransformer(false, (page, position) -> {
            if (position <= -1f || position >= 1f) {
                page.setTranslationX(0);
                page.setAlpha(0f);
            } else {
                page.setTranslationX(page.getWidth() * -position);
                page.setAlpha(1f - Math.abs(position));
            }
        });
    }

    /** Called with the current slide when Skip is tapped. */
    public void onSkipPressed(Fragment currentFragment) {
    }

    /** Called with the current slide when Done is tapped on the last slide. */
    public void onDonePressed(Fragment currentFragment) {
    }
}
