// Stand-in for the MaterialAbout library (com.vansuita.materialabout): collects the values of an "about" screen
// (cover, photo, name, subtitle, app icon/name/version, links and actions) and build() lays them out in code in an
// AboutView, with one button per link or action whose click runs its listener or starts its intent.
package com.vansuita.materialabout.builder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.vansuita.materialabout.views.AboutView;

import java.util.ArrayList;
import java.util.List;

/**
 * Setters only record values on this builder and return it for chaining; nothing is drawn until
 * build(), which reads them all at once, so later setter calls change no view that was already
 * built. build() stacks the sections top to bottom: the cover; the round photo, pulled up by half
 * its 88 dp size over a cover or pushed down 16 dp without one; the name and subtitle; then the
 * links grid, the app row and the actions grid, each preceded by a divider and left out when
 * empty. The optional CardView and ScrollView wrap that column in that order inside the returned
 * AboutView. Every button's click either runs the caller's listener or goes through start(), which
 * adds FLAG_ACTIVITY_NEW_TASK when the builder was given a Context that is not an Activity.
 */
public class AboutBuilder {

    /** One link or action button: an icon, a label and what a click does. */
    private static class Item {
        final int icon;
        final CharSequence label;
        final View.OnClickListener listener;

        Item(int icon, CharSequence label, View.OnClickListener listener) {
            this.icon = icon;
            this.label = label;
            this.listener = listener;
        }
    }

    private final Context context;
    private final float density;
    private int appIcon;
    private int appName;
    private int photo;
    private int cover;
    private boolean linksAnimated;
    private int dividerDashGap;
    private String name;
    private String subTitle;
    private String appSubTitle;
    private int linksColumnsCount = 3;
    private int actionsColumnsCount = 2;
    private boolean showAsCard = true;
    private boolean wrapScrollView;
    private final List<Item> links = new ArrayList<>();
    private final List<Item> actions = new ArrayList<>();

    private AboutBuilder(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public static AboutBuilder with(Context context) {
        return new AboutBuilder(context);
    }

    public AboutBuilder setAppIcon(int iconRes) {
        this.appIcon = iconRes;
        return this;
    }

    public AboutBuilder setAppName(int nameRes) {
        this.appName = nameRes;
        return this;
    }

    public AboutBuilder setPhoto(int photoRes) {
        this.photo = photoRes;
        return this;
    }

    public AboutBuilder setCover(int coverRes) {
        this.cover = coverRes;
        return this;
    }

    /** Link icons grow into place when the view is built. */
    public AboutBuilder setLinksAnimated(boolean animated) {
        this.linksAnimated = animated;
        return this;
    }

    /** Gap, in dp, between the dashes of the section dividers. */
    public AboutBuilder setDividerDashGap(int gap) {
        this.dividerDashGap = gap;
        return this;
    }

    public AboutBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public AboutBuilder setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        return this;
    }

    public AboutBuilder setLinksColumnsCount(int count) {
        this.linksColumnsCount = count;
        return this;
    }

    public AboutBuilder setActionsColumnsCount(int count) {
        this.actionsColumnsCount = count;
        return this;
    }

    public AboutBuilder addLink(int iconRes, int labelRes, View.OnClickListener listener) {
        links.add(new Item(iconRes, context.getString(labelRes), listener));
        return this;
    }

    public AboutBuilder addLink(int iconRes, String label, String url) {
        links.add(new Item(iconRes, label, v -> start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)))));
        return this;
    }

    public AboutBuilder addEmailLink(String email, String subject, String message) {
        links.add(new Item(android.R.drawable.ic_dialog_email, "Email", v -> start(emailIntent(email, subject, message))));
        return this;
    }

    /** The app subtitle becomes the app's version name. */
    public AboutBuilder setVersionNameAsAppSubTitle() {
        try {
            appSubTitle = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appSubTitle = null;
        }
        return this;
    }

    /** Shares a text with the app's store page, with the string subjectRes as subject. */
    public AboutBuilder addShareAction(int subjectRes) {
        actions.add(new Item(android.R.drawable.ic_menu_share, "Share", v -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(subjectRes));
            intent.putExtra(Intent.EXTRA_TEXT,
                    "https://play.google.com/store/apps/details?id=" + context.getPackageName());
            start(Intent.createChooser(intent, context.getString(subjectRes)));
        }));
        return this;
    }

    public AboutBuilder addAction(int iconRes, String label, View.OnClickListener listener) {
        actions.add(new Item(iconRes, label, listener));
        return this;
    }

    public AboutBuilder addAction(int iconRes, String label, String url) {
        actions.add(new Item(iconRes, label, v -> start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)))));
        return this;
    }

    public AboutBuilder addFeedbackAction(String email, String subject, String text) {
        actions.add(new Item(android.R.drawable.ic_dialog_email, "Feedback", v -> start(emailIntent(email, subject, text))));
        return this;
    }

    public AboutBuilder addHelpAction(Intent intent) {
        actions.add(new Item(android.R.drawable.ic_menu_help, "Help", v -> start(intent)));
        return this;
    }

    public AboutBuilder setShowAsCard(boolean showAsCard) {
        this.showAsCard = showAsCard;
        return this;
    }

    public AboutBuilder setWrapScrollView(boolean wrap) {
        this.wrapScrollView = wrap;
        return this;
    }

    public AboutView build() {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, dp(16));

        if (cover != 0) {
            ImageView coverView = new ImageView(context);
            coverView.setImageResource(cover);
            coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            content.addView(coverView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)));
        }
        if (photo != 0) {
            ImageView photoView = new ImageView(context);
            photoView.setImageResource(photo);
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            photoView.setClipToOutline(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(88), dp(88));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = cover != 0 ? -dp(44) : dp(16);
            content.addView(photoView, lp);
        }
        addText(content, name, 20, true, Gravity.CENTER_HORIZONTAL);
        addText(content, subTitle, 14, false, Gravity.CENTER_HORIZONTAL);

        if (!links.isEmpty()) {
            content.addView(divider(), dividerParams());
            addGrid(content, links, linksColumnsCount, linksAnimated);
        }
        if (appName != 0 || appIcon != 0) {
            content.addView(divider(), dividerParams());
            LinearLayout appRow = new LinearLayout(context);
            appRow.setGravity(Gravity.CENTER_VERTICAL);
            appRow.setPadding(dp(16), dp(8), dp(16), dp(8));
            if (appIcon != 0) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(appIcon);
                appRow.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
            }
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(dp(12), 0, 0, 0);
            addText(texts, appName != 0 ? context.getString(appName) : null, 16, true, Gravity.START);
            addText(texts, appSubTitle, 13, false, Gravity.START);
            appRow.addView(texts);
            content.addView(appRow);
        }
        if (!actions.isEmpty()) {
            content.addView(divider(), dividerParams());
            addGrid(content, actions, actionsColumnsCount, false);
        }

        View inner = content;
        if (showAsCard) {
            CardView card = new CardView(context);
            card.setUseCompatPadding(true);
            card.setRadius(dp(4));
            card.addView(content);
            inner = card;
        }
        AboutView aboutView = new AboutView(context);
        if (wrapScrollView) {
            ScrollView scroll = new ScrollView(context);
            scroll.addView(inner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            inner = scroll;
        }
        aboutView.addView(inner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                wrapScrollView ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
        return aboutView;
    }

    private int dp(float value) {
        return Math.round(value * density);
    }

    private void start(Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static Intent emailIntent(String email, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    private void addText(LinearLayout parent, CharSequence text, float sizeSp, boolean bold, int gravity) {
        if (text == null || text.length() == 0) {
            return;
        }
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setGravity(gravity);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(4);
        parent.addView(view, lp);
    }

    /** A horizontal dashed line, solid when no dash gap was set. */
    private View divider() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        if (dividerDashGap > 0) {
            paint.setPathEffect(new DashPathEffect(new float[]{dp(dividerDashGap), dp(dividerDashGap)}, 0));
        }
        View view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                float y = getHeight() / 2f;
                canvas.drawLine(0, y, getWidth(), y, paint);
            }
        };
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        return view;
    }

    private LinearLayout.LayoutParams dividerParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(9));
        lp.setMargins(dp(16), dp(8), dp(16), dp(8));
        return lp;
    }

    /** Rows of columns buttons; a short last row keeps the column widths. */
    private void addGrid(LinearLayout parent, List<Item> items, int columns, boolean animated) {
        int perRow = Math.max(1, columns);
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            if (i % perRow == 0) {
                row = new LinearLayout(context);
                parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            row.addView(button(items.get(i), animated, i), new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        for (int i = items.size(); i % perRow != 0; i++) {
            row.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1));
        }
    }

    private View button(Item item, boolean animated, int index) {
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER_HORIZONTAL);
        button.setPadding(dp(4), dp(8), dp(4), dp(8));
        TypedValue background = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            button.setBackgroundResource(background.resourceId);
        }
        button.setClickable(true);
        button.setFocusable(true);
        button.setContentDescription(item.label);
        button.setOnClickListener(item.listener);

        ImageView icon = new ImageView(context);
        icon.setImageResource(item.icon);
        button.addView(icon, new LinearLayout.LayoutParams(dp(36), dp(36)));
        if (animated) {
            icon.setScaleX(0.5f);
            icon.setScaleY(0.5f);
            icon.animate().scaleX(1f).scaleY(1f).setStartDelay(100L * index).setDuration(300);
        }
        TextView label = new TextView(context);
        label.setText(item.label);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setMaxLines(2);
        button.addView(label);
        return button;
    }
}
