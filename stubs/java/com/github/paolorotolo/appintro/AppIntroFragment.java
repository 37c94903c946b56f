// Stand-in for the AppIntro library (com.github.paolorotolo.appintro): one slide, an androidx Fragment showing
// its title, image and description on its background colour. Views are built in code.
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.model.SliderPage;

public class AppIntroFragment extends Fragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_DESC = "desc";
    private static final String ARG_DRAWABLE = "drawable";
    private static final String ARG_BG_COLOR = "bg_color";

    public AppIntroFragment() {
    }

    public static AppIntroFragment newInstance(SliderPage sliderPage) {
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(toArguments(sliderPage));
        return fragment;
    }

    /**
     * Copies only the title, description, image and background colour, whereas the library also
     * passes on the page's title and description colours and typefaces.
     */
    static Bundle toArguments(SliderPage sliderPage) {
        Bundle args = new Bundle();
        args.putCharSequence(ARG_TITLE, sliderPage.getTitle());
        args.putCharSequence(ARG_DESC, sliderPage.getDescription());
        args.putInt(ARG_DRAWABLE, sliderPage.getImageDrawable());
        args.putInt(ARG_BG_COLOR, sliderPage.getBgColor());
        return args;
    }

    /** Whether the image comes above the title (AppIntro2Fragment) or between title and description. */
    boolean imageFirst() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        float density = getResources().getDisplayMetrics().density;
        int pad = Math.round(24 * density);

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(args.getInt(ARG_BG_COLOR));
        // Leaves room at the bottom for the activity's button bar.
        root.setPadding(pad, pad, pad, pad + Math.round(48 * density));

        TextView title = text(args.getCharSequence(ARG_TITLE), 24);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        ImageView image = new ImageView(requireContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        if (args.getInt(ARG_DRAWABLE) != 0) {
            image.setImageResource(args.getInt(ARG_DRAWABLE));
        } else {
            image.setVisibility(View.GONE);
        }
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        imageParams.setMargins(0, pad, 0, pad);

        if (imageFirst()) {
            root.addView(image, imageParams);
            root.addView(title);
        } else {
            root.addView(title);
            root.addView(image, imageParams);
        }
        root.addView(text(args.getCharSequence(ARG_DESC), 16));
        return root;
    }

    private TextView text(CharSequence value, float sizeSp) {
        TextView view = new TextView(requireContext());
        view.setText(value);
        // Both texts are white here, whereas the library applies the page's title or description
        // colour when one is set.
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (value == null || value.length() == 0) {
            view.setVisibility(View.GONE);
        }
        return view;
    }
}
