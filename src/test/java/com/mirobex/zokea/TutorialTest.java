/*
 * Opens each tutorial as a TutorialActivity and compares the texts its window shows. show builds
 * the activity from an intent, settles it through UserRun and hands the decor view to texts, which
 * joins every shown TextView depth-first, each followed by '|'. The intro comes from the intent
 * that the first start of MainActivity_ fires; the other tutorials come from
 * UtilsService_.getIntentTutorial with ids 2 to 5.
 */
package com.mirobex.zokea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.utils.Prefs_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tutorials: the intro the first start opens, and the others by their id. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /** The texts shown on screen: the current slide and the bar with one dot per slide. */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // isShown also requires every ancestor to be visible, so text inside a hidden group is
        // left out even though the walk still enters it.
        if (view instanceof TextView && view.isShown()) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static String show(Intent intent) {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        UserRun.settle();
        return texts(tutorial.getWindow().getDecorView());
    }

    @Test
    public void eachTutorialShowsItsSlides() throws Exception {
        MainActivity_ main = UserRun.start(null);
        String intro = show(shadowOf(main).getNextStartedActivity());
        assertTrue(intro, intro.startsWith("Sigue tus productos|"));
        // The bar has one filled dot for the current slide and one hollow dot for each further
        // slide, so the intro has six slides and starts on the first.
        assertTrue(intro, intro.contains("|● ○ ○ ○ ○ ○|"));

        UtilsService_ utils = UtilsService_.getInstance_(main);
        String browser = show(utils.getIntentTutorial(main, 2, null));
        assertTrue(browser, browser.startsWith("Navega por la tienda con el navegador integrado"));
        assertTrue(browser, browser.contains("|● ○|"));
        assertTrue(new Prefs_(main).tutorialNavegador().get());
        // Id 3 must show exactly the same texts as the intro.
        assertEquals(intro, show(utils.getIntentTutorial(main, 3, null)));
        String wishlist = show(utils.getIntentTutorial(main, 4, null));
        assertTrue(wishlist, wishlist.startsWith("Abre tu lista de deseos|") && wishlist.contains("|● ○ ○ ○ ○|"));
        String desktop = show(utils.getIntentTutorial(main, 5, null));
        assertTrue(desktop, desktop.startsWith("Instala la extensión|") && desktop.contains("|● ○ ○ ○ ○|"));
    }
}
