/*
 * Shows one of several slide walkthroughs on top of the AppIntro carousel. It picks the slide set
 * from an integer extra in the launching intent, and uses the intro set when that extra is absent.
 * The stored language preference is applied before any slide is built: attachBaseContext wraps the
 * base context in a locale-specific configuration plus a ViewPump wrapper, and onCreate calls
 * changeLang with the same preference. Each show method adds slides through the two slide helpers,
 * which differ only in the fragment type they create. Skip and Done both close the activity, and
 * Skip first opens the optional URL extra in the in-app browser.
 */
package com.mirobex.zokea;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntro2Fragment;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

public class TutorialActivity extends AppIntro {

    /**
     * Optional URL read from the extras in onCreate. It stays null when the tutorial extra is
     * missing, because the early return skips reading it; onSkipPressed opens it only when it is
     * non-empty.
     */
    String uri = null;

    /**
     * Tutorial selector read from the intent; it stays -1 until onCreate reads it.
     */
    int tutorialId = -1;

    /**
     * May already be set by attachBaseContext, which runs before onCreate; onCreate then replaces
     * it with an instance built on the application context.
     */
    Prefs_ prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides change with a fade instead of the default transition.
        setFadeAnimation();

        prefs = new Prefs_(getApplicationContext());
        // The language code is the stored preference, or "ES" when none is stored. changeLang also
        // sets the JVM default locale when this code differs from the current configuration.
        changeLang(getBaseContext(), prefs.idioma().getOr("ES"));

        // Without the selector extra the intro set is shown, and uri and tutorialId keep their
        // defaults.
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey(Constantes.TUTORIAL_INTENT_PARAMETER)) {
            showIntroTutorial();
            return;
        }

        tutorialId = getIntent().getExtras().getInt(Constantes.TUTORIAL_INTENT_PARAMETER);
        // Bundle.getString returns null when the URI extra is absent, which onSkipPressed treats
        // as nothing to open.
        uri = getIntent().getExtras().getString(Constantes.TUTORIAL_URI_PARAMETER);

        // Each case builds one slide set. An id that matches no case adds no slides.
        switch (tutorialId) {
            case Constantes.TUTORIAL_INTRO:
                showIntroTutorial();
                break;
            case Constantes.TUTORIAL_NAVEGADOR:
                showNavegadorTutorial();
                break;
            // The global tutorial reuses the intro slides unchanged.
            case Constantes.TUTORIAL_GROBAL:
                showTutorialGlobal();
                break;
            case Constantes.TUTORIAL_IMPORTAR_WISHLIST:
                showImportarListaDeseosTutorial();
                break;
            case Constantes.TUTORIAL_DESKTOP:
                showDesktopTutorial();
                break;
        }
    }

    /**
     * Stores true in all five tutorial-seen flags, so each of those tutorials counts as already
     * shown.
     */
    private void discardAllTutorials() {
        Prefs_ prefs_ = new Prefs_(this);
        prefs_.tutorialPrincipal().put(true);
        prefs_.tutorialNavegador().put(true);
        prefs_.tutorialBrowserVisto().put(true);
        prefs_.tutorialBusquedaResultadosVisto().put(true);
        prefs_.tutorialListaDeseos().put(true);
    }

    /**
     * Builds a slide with the AppIntro2 fragment layout. Passing -1 for the title or image leaves
     * that part unset, while the description and background colour are always set. getColor turns
     * the colour resource id into its ARGB value.
     */
    private void addSlideZokea2(int title, int description, int image, int backgroundColor) {
        SliderPage sliderPage = new SliderPage();
        if (title != -1) {
            sliderPage.setTitle(getString(title));
        }
        sliderPage.setDescription(getString(description));
        if (image != -1) {
            sliderPage.setImageDrawable(image);
        }
        sliderPage.setBgColor(getResources().getColor(backgroundColor));
        addSlide(AppIntro2Fragment.newInstance(sliderPage));
    }

    /**
     * Same slide building as addSlideZokea2 but with the standard AppIntroFragment layout; the
     * intro and wishlist sets alternate the two styles.
     */
    private void addSlideZokea(int title, int description, int image, int backgroundColor) {
        SliderPage sliderPage = new SliderPage();
        if (title != -1) {
            sliderPage.setTitle(getString(title));
        }
        sliderPage.setDescription(getString(description));
        if (image != -1) {
            sliderPage.setImageDrawable(image);
        }
        sliderPage.setBgColor(getResources().getColor(backgroundColor));
        addSlide(AppIntroFragment.newInstance(sliderPage));
    }


    /**
     * Six slides that alternate fragment styles. The fifth slide passes -1, so it has no title.
     */
    private void showIntroTutorial() {
        addSlideZokea(R.string.tutorial_activity_intro_1_title, R.string.tutorial_activity_intro_1_desc, R.drawable.screenshot_home_1, R.color.colorPrimary);
        addSlideZokea2(R.string.tutorial_activity_intro_2_title, R.string.tutorial_activity_intro_2_desc, R.drawable.screenshot_phone_notification, R.color.colorPrimaryDark);
        addSlideZokea(R.string.tutorial_activity_intro_3_title, R.string.tutorial_activity_intro_3_desc, R.drawable.screenshot_search, R.color.colorPrimary);
        addSlideZokea2(R.string.tutorial_activity_intro_4_title, R.string.tutorial_activity_intro_4_desc, R.drawable.screenshot_share_browser, R.color.colorPrimaryDark);
        addSlideZokea(-1, R.string.tutorial_activity_intro_6_desc, R.drawable.screenshot_share_all, R.color.colorPrimary);
        addSlideZokea(R.string.tutorial_activity_intro_5_title, R.string.tutorial_activity_intro_5_desc, R.drawable.screenshot_extension_1, R.color.colorPrimaryText);

        showSkipButton(true);
    }

    /**
     * Five slides, all in the standard style, each on a different background colour.
     */
    private void showDesktopTutorial() {
        addSlideZokea(R.string.tutorial_activity_desktop_1_title, R.string.tutorial_activity_desktop_1_desc, R.drawable.screenshot_extension_1, R.color.colorPrimary);
        addSlideZokea(R.string.tutorial_activity_desktop_2_title, R.string.tutorial_activity_desktop_2_desc, R.drawable.screenshot_extension_2, R.color.colorPrimaryDark);
        addSlideZokea(R.string.tutorial_activity_desktop_3_title, R.string.tutorial_activity_desktop_3_desc, R.drawable.screenshot_extension_3, R.color.colorAccent);
        addSlideZokea(R.string.tutorial_activity_desktop_4_title, R.string.tutorial_activity_desktop_4_desc, R.drawable.screenshot_extension_4, R.color.colorPrimaryLight);
        addSlideZokea(R.string.tutorial_activity_desktop_5_title, R.string.tutorial_activity_desktop_5_desc, R.drawable.screenshot_extension_5, R.color.colorPrimaryText);

        showSkipButton(true);
    }

    /**
     * Five wishlist-import slides alternating the two fragment styles, with the skip button
     * enabled.
     */
    private void showImportarListaDeseosTutorial() {
        addSlideZokea(R.string.tutorial_importwishlist_title_1, R.string.tutorial_importwishlist_content_1, R.drawable.tutorial_wishlist_1, R.color.colorPrimaryDark);
        addSlideZokea2(R.string.tutorial_importwishlist_title_2, R.string.tutorial_importwishlist_content_2, R.drawable.tutorial_wishlist_2, R.color.colorSecondaryText);
        addSlideZokea(R.string.tutorial_importwishlist_title_3, R.string.tutorial_importwishlist_content_3, R.drawable.tutorial_wishlist_3, R.color.colorPrimary);
        addSlideZokea2(R.string.tutorial_importwishlist_title_4, R.string.tutorial_importwishlist_content_4, R.drawable.tutorial_wishlist_4, R.color.colorAccent);
        addSlideZokea(R.string.tutorial_importwishlist_title_5, R.string.tutorial_importwishlist_content_5, R.drawable.tutorial_wishlist_5, R.color.colorPrimaryDark);

        showSkipButton(true);
    }

    /**
     * Marks the browser tutorial as seen as soon as it is built, before the user reaches the end.
     * It then adds two untitled slides and, unlike the other sets, makes no showSkipButton call.
     */
    private void showNavegadorTutorial() {
        Prefs_ prefs_ = new Prefs_(this);
        prefs_.tutorialNavegador().put(true);
        addSlideZokea(-1, R.string.tutorial_activity_browser_1_desc, R.drawable.screenshot_internal_browser, R.color.colorAccent);
        addSlideZokea(-1, R.string.tutorial_activity_browser_2_desc, R.drawable.screenshot_share_browser, R.color.colorPrimaryDark);
    }

    private void showTutorialGlobal() {
        showIntroTutorial();
    }

    /**
     * Skip opens the url from the extras and leaves the tutorial. A null or empty url opens
     * nothing.
     */
    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // The library's own skip handling runs first. finish closes the activity whether or not a
        // URL was opened.
        super.onSkipPressed(currentFragment);
        if (uri != null && !uri.isEmpty()) {
            UtilsService_.getInstance_(this).openInternalBrowser(this, uri);
        }
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Done only closes the activity; the URL extra is not opened on this path.
        super.onDonePressed(currentFragment);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so prefs is normally still null here and is
        // built from the incoming base context.
        if (prefs == null) {
            prefs = new Prefs_(newBase);
        }
        // The locale context is wrapped again by ViewPump, so both the stored language and
        // ViewPump's view inflation handling apply to this activity. No default is given here; the
        // stored value is used as get() returns it.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(
                wrap(newBase, new Locale(prefs.idioma().get()))));
    }

    /**
     * Returns a context whose configuration uses newLocale. On API 24 and above it also sets the
     * process-wide default LocaleList and builds a configuration context. From API 17 it builds a
     * configuration context only. Below that it updates the given Resources in place. In every
     * branch the Configuration object held by the context's Resources is modified directly.
     */
    public static ContextWrapper wrap(Context context, Locale newLocale) {
        Configuration configuration;
        Resources res = context.getResources();
        configuration = res.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(newLocale);
            LocaleList localeList = new LocaleList(newLocale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            context = context.createConfigurationContext(configuration);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(newLocale);

            context = context.createConfigurationContext(configuration);

        } else {
            configuration.locale = newLocale;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }

        return new ContextWrapper(context);
    }

    /**
     * Switches only when lang is non-empty and differs from the language of the primary configured
     * locale. For example, lang "fr" on an English configuration sets the JVM default to fr and
     * builds a new configuration context. An empty lang returns a wrapper around the unchanged
     * context.
     */
    public static ContextWrapper changeLang(Context context, String lang) {
        Configuration config = context.getResources().getConfiguration();
        Locale sysLocale = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above the primary locale is the first entry of the locale list; older
            // versions expose a single locale field.
            sysLocale = config.getLocales().get(0);
        } else {
            sysLocale = config.locale;
        }

        if (!lang.equals("") && !sysLocale.getLanguage().equals(lang)) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(locale);
            } else {
                config.locale = locale;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                context = context.createConfigurationContext(config);


            } else {

                // Before API 17 there is no configuration context, so the shared Resources are
                // updated in place.
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

            }
        }
        return new ContextWrapper(context);

    }
}
