/*
 * Supplies theme previews for the settings list. Each row is a card built in code, showing the
 * theme's name, three sample buttons, a half-filled progress bar and a spacer strip. All of these
 * are coloured from values resolved for that row's position. The row position serves as the theme
 * index, so the name at index i labels whatever theme index i resolves to in MusicApplication.
 * Tapping a card stores its position as the selected theme and asks the owning fragment to save it
 * and restart.
 */
package com.raltalin.music;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

public class ThemeListAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context context;
    /**
     * Must be a SettingsFragment, because onClick casts it and any other fragment would throw
     * ClassCastException there.
     */
    private final Fragment fragment;
    private final String[] themes;

    ThemeListAdapter(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
        // Eighteen names, one per theme index; getCount reports this length. A new theme therefore
        // needs its name added here at the index the colour lookups use for it.
        themes = new String[]{
                ResourceStrings.get(context, 2131951696),
                ResourceStrings.get(context, 2131952374),
                ResourceStrings.get(context, 2131952502),
                ResourceStrings.get(context, 2131952299),
                ResourceStrings.get(context, 2131951994),
                ResourceStrings.get(context, 2131951648),
                ResourceStrings.get(context, 2131951707),
                ResourceStrings.get(context, 2131952168),
                ResourceStrings.get(context, 2131952392),
                ResourceStrings.get(context, 2131952103),
                ResourceStrings.get(context, 2131952230),
                ResourceStrings.get(context, 2131951925),
                ResourceStrings.get(context, 2131952080),
                ResourceStrings.get(context, 2131951945),
                ResourceStrings.get(context, 2131952010),
                ResourceStrings.get(context, 2131952082),
                ResourceStrings.get(context, 2131952116),
                ResourceStrings.get(context, 2131951906),
        };
    }

    @Override
    public int getCount() {
        return themes.length;
    }

    @Override
    public Object getItem(int i) {
        return themes[i];
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id, since items have no other identity.
        return i;
    }

    @NonNull
    @Override
    public View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
        // Sizes derive from a 10 dp base. Button height is 10 * 4 + 2 = 42 dp, converted to pixels
        // for the current screen density.
        int m = 10;
        final int marginSize = MusicApplication.GetDPtoPixel(context, m);
        final int buttonHeight = MusicApplication.GetDPtoPixel(context, m * 4 + 2);
        // A new view tree is built on every call and the passed view is not reused, so each row is
        // rebuilt whenever it is shown.
        final CardView cardView = new CardView(context);
        cardView.setRadius(10f);
        cardView.setClickable(true);
        final LinearLayout linearLayout = new LinearLayout(context);
        // The content area has a fixed 80 dp height and stacks the progress bar, the button row
        // and the spacer vertically, centred.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MusicApplication.GetDPtoPixel(context, 80)));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        final LinearLayout linearLayout1 = new LinearLayout(context);
        linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout1.setGravity(Gravity.CENTER);
        final TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);
        textView.setWidth(MusicApplication.GetDPtoPixel(context, 50));
        final AppCompatButton appCompatButton1 = new AppCompatButton(context);
        appCompatButton1.setHeight(buttonHeight);
        appCompatButton1.setTypeface(Globals.customTypeface);
        appCompatButton1.setText(ResourceStrings.get(context, 2131952148));
        // The buttons are made unclickable so touches fall through to the card, whose listener
        // performs the selection.
        appCompatButton1.setClickable(false);
        final AppCompatButton appCompatButton2 = new AppCompatButton(context);
        appCompatButton2.setHeight(buttonHeight);
        appCompatButton2.setTypeface(Globals.customTypeface);
        appCompatButton2.setText(ResourceStrings.get(context, 2131952428));
        appCompatButton2.setClickable(false);
        final AppCompatButton appCompatButton3 = new AppCompatButton(context);
        appCompatButton3.setHeight(buttonHeight);
        appCompatButton3.setTypeface(Globals.customTypeface);
        appCompatButton3.setText(ResourceStrings.get(context, 2131951733));
        appCompatButton3.setClickable(false);
        // The progress bar uses the style given by the numeric resource. It is determinate with
        // max 100 and progress 50, so half of the theme's progress drawable shows as a preview.
        final ProgressBar progressBar = new ProgressBar(context, null, 2132018189);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MusicApplication.GetDPtoPixel(context, 10)));
        progressBar.setIndeterminate(false);
        // A 10 dp spacer under the button row, later filled with the theme colour at index 3.
        final View dummyView = new View(context);
        dummyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MusicApplication.GetDPtoPixel(context, 10)));
        linearLayout.addView(progressBar);
        linearLayout.addView(linearLayout1);
        linearLayout.addView(dummyView);
        linearLayout1.addView(textView);
        linearLayout1.addView(appCompatButton1);
        linearLayout1.addView(appCompatButton2);
        linearLayout1.addView(appCompatButton3);
        cardView.addView(linearLayout);
        int textColor = ContextCompat.getColor(context, android.R.color.white);
        int textColor1 = ContextCompat.getColor(context, android.R.color.black);
        // Resolves seven colour attributes against theme i, with a white colour resource paired to
        // each one. Below, index 1 tints the first and third buttons, index 3 fills the spacer,
        // and index 4 tints the middle button.
        int[] themeColors = MusicApplication.GetColorsForTheme(context, new int[]{2130968918, 2130968920, android.R.attr.textColorPrimary, 2130968886, 2130969007, 2130969005, 2130969004}, new int[]{android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white}, i);
        progressBar.setProgressDrawable(MusicApplication.createDrawable(context, i));
        progressBar.setMax(100);
        progressBar.setProgress(50);
        // The name label and card background stay white with black text whatever the theme, so
        // only the sample widgets show the theme's colours.
        textView.setBackgroundColor(textColor);
        textView.setTextColor(textColor1);
        cardView.setCardBackgroundColor(textColor);
        dummyView.setBackgroundColor(themeColors[3]);
        // Resolves the theme's primary text colour, paired with a colour resource, to build the
        // card's state-list foreground.
        int[] colors = MusicApplication.GetColorsForTheme(context, new int[]{android.R.attr.textColorPrimary}, new int[]{2131100195}, i);
        cardView.setForeground(MusicApplication.CreateStateListDrawable(colors[0]));
        ViewCompat.setBackgroundTintList(appCompatButton1, ColorStateList.valueOf(themeColors[1]));
        ViewCompat.setBackgroundTintList(appCompatButton2, ColorStateList.valueOf(themeColors[4]));
        ViewCompat.setBackgroundTintList(appCompatButton3, ColorStateList.valueOf(themeColors[1]));
        appCompatButton1.setTextColor(textColor);
        // The middle button gets black text over its tint, while the outer two get white text.
        appCompatButton2.setTextColor(textColor1);
        appCompatButton3.setTextColor(textColor);
        cardView.setTag(i);
        textView.setText(themes[i]);
        // The tag carries the position that onClick reads back. The adapter itself is the listener
        // for every card it builds.
        cardView.setOnClickListener(this);
        cardView.setTag(i);
        return cardView;
    }

    @Override
    public void onClick(View view) {
        // Views without an Integer tag are ignored, so only cards built by getView can change the
        // theme.
        if (view.getTag() == null) {
            return;
        }
        if (!(view.getTag() instanceof Integer)) {
            return;
        }
        // The card's position becomes the theme index; for example, tapping the third card stores
        // 2 before the fragment saves it and restarts.
        Globals.selectedTheme = (int) view.getTag();
        ((SettingsFragment) fragment).saveThemeAndRestart(true);
    }
}
