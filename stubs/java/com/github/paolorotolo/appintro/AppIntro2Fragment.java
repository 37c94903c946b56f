// Stand-in for the AppIntro library (com.github.paolorotolo.appintro): the second slide style, the same slide
// with the image above the title.
package com.github.paolorotolo.appintro;

import com.github.paolorotolo.appintro.model.SliderPage;

public class AppIntro2Fragment extends AppIntroFragment {

    public AppIntro2Fragment() {
    }

    public static AppIntro2Fragment newInstance(SliderPage sliderPage) {
        AppIntro2Fragment fragment = new AppIntro2Fragment();
        fragment.setArguments(toArguments(sliderPage));
        return fragment;
    }

    @Override
    boolean imageFirst() {
        return true;
    }
}
