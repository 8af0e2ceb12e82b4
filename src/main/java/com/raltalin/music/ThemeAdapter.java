/*
 * Supplies a list of theme cards, one per localized label, and turns a tap on a card into a theme
 * change. The labels are resolved once in the constructor. getView then builds a card for each
 * position, colours its progress bar, divider, button tints and foreground from theme attributes
 * resolved for that same position, and tags the card with the position. The adapter is also each
 * card's click listener, so onClick reads the tag back, stores it as the selected theme in shared
 * app state and asks the owning fragment to apply it.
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

import com.applovin.sdk.R;

public class ThemeAdapter extends BaseAdapter implements View.OnClickListener  {

    private final Context context;
    /**
     * One entry per theme. Its length fixes the item count, and each index doubles as the theme
     * number that onClick stores.
     */
    private final String[] labels;
    /**
     * Must be a ThemeFragment at runtime, because onClick casts it without a check and would throw
     * ClassCastException otherwise.
     */
    private final Fragment fragment;

    ThemeAdapter(Context context, Fragment fragment){
        this.context = context;
        this.fragment = fragment;
        // The strings are resolved only here, so the labels keep the locale that was in effect
        // when the adapter was created.
        labels = new String[]{
                StringResolver.getString( context, 2131952097),
                StringResolver.getString( context, 2131951796),
                StringResolver.getString( context, 2131952447),
                StringResolver.getString( context, 2131951784),
                StringResolver.getString( context, 2131952450),
                StringResolver.getString( context, 2131951927),
                StringResolver.getString( context, 2131952375),
                StringResolver.getString( context, 2131952242),
                StringResolver.getString( context, 2131951775),
                StringResolver.getString( context, 2131951849),
                StringResolver.getString( context, 2131951651),
                StringResolver.getString( context, 2131951961),
                StringResolver.getString( context, 2131951720),
                StringResolver.getString( context, 2131951634),
                StringResolver.getString( context, 2131951767),
                StringResolver.getString( context, 2131952172),
                StringResolver.getString( context, 2131952215),
                StringResolver.getString( context, 2131951887)
        };
    }

    @Override
    public int getCount() {
        // The count equals the number of labels, eighteen here.
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the stable id, matching the tag that onClick reads.
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Each size is converted from dp to pixels for the current display on every call, so the
        // cards scale with screen density.
        int height80 = AppUtils.dpToPx( context,80);
        int height50 = AppUtils.dpToPx( context,50);
        int height10 = AppUtils.dpToPx( context,10);
        int height42 = AppUtils.dpToPx( context,42);

        // A new card tree is built on each call without reusing convertView, so every row gets its
        // own views and listener binding.
        CardView cardView = new CardView(context);
        cardView.setRadius(10.0F);
        cardView.setClickable(true);

        // Linear layout for card itself (the contents of the card)
        LinearLayout linearLayout = new LinearLayout(context);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the card content fills the width at a
        // fixed 80 dp height.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, height80));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);

        // Linear layout for the row of the card (the label and buttons)
        LinearLayout linearLayout1 = new LinearLayout(context);
        linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout1.setGravity(Gravity.CENTER);

        // Text view
        TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(-2, -1));
        textView.setGravity(Gravity.CENTER);
        // setWidth pins the label to 50 dp even though its layout params ask for wrap_content.
        textView.setWidth(height50);

        // Buttons
        AppCompatButton b1 = new AppCompatButton(context);
        b1.setHeight(height42);
        b1.setTypeface(AppState.typeface);
        b1.setText(StringResolver.getString(context, 2131951895));
        // With the buttons non-clickable, they do not consume taps, which leaves the card's
        // listener to receive them.
        b1.setClickable(false);

        AppCompatButton b2 = new AppCompatButton(context);
        b2.setHeight(height42);
        b2.setTypeface(AppState.typeface);
        b2.setText(StringResolver.getString(context, 2131951736));
        b2.setClickable(false);

        AppCompatButton b3 = new AppCompatButton(context);
        b3.setHeight(height42);
        b3.setTypeface(AppState.typeface);
        b3.setText(StringResolver.getString(context, 2131952525));
        b3.setClickable(false);

        // Progress bar
        ProgressBar progressBar = new ProgressBar(context, null,
                R.style.Widget_AppCompat_ProgressBar_Horizontal);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(-1, height10));
        progressBar.setIndeterminate(false);

        // View
        View view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(-1, height10));

        // Add all elements to correct parents
        linearLayout.addView(progressBar);
        linearLayout.addView(linearLayout1);
        linearLayout.addView(view);

        linearLayout1.addView(textView);
        linearLayout1.addView(b1);
        linearLayout1.addView(b2);
        linearLayout1.addView(b3);

        cardView.addView(linearLayout);

        // Base white and black colors
        int white = ContextCompat.getColor( context, android.R.color.white);
        int black = ContextCompat.getColor( context, android.R.color.black);

        // Extract colors (or use white fallback)
        int[] colors = AppUtils.resolveColors( context,
                new int[] { R.attr.colorPrimary, R.attr.colorPrimaryDark, android.R.attr.textColorPrimary,
                        R.attr.colorAccent, 2130968996, 2130968994, 2130968993 },
                new int[] { android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white,
                        android.R.color.white, android.R.color.white, android.R.color.white },
                position);

        // Apply colors
        progressBar.setProgressDrawable( AppUtils.createProgressDrawable( context, position));
        // This is a static preview: the range is 0 to 100 and the bar stays half filled at 50.
        progressBar.setMax(100);
        progressBar.setProgress(50);

        textView.setBackgroundColor(white);
        textView.setTextColor(black);
        cardView.setCardBackgroundColor(white);
        view.setBackgroundColor(colors[3]);

        // The foreground colour comes from textColorPrimary resolved for this position, with a
        // colour resource as its fallback, and [0] takes the single value returned.
        cardView.setForeground( AppUtils.createForeground(
                AppUtils.resolveColors(
                context,
                new int[]{ android.R.attr.textColorPrimary },
                new int[]{ 2131100226 },
                position)[0]));

        ViewCompat.setBackgroundTintList(b1, ColorStateList.valueOf(colors[1]));
        ViewCompat.setBackgroundTintList(b2, ColorStateList.valueOf(colors[4]));
        ViewCompat.setBackgroundTintList(b3, ColorStateList.valueOf(colors[1]));

        // The text colours are fixed: white on the two buttons tinted with colors[1], and black on
        // the middle button.
        b1.setTextColor(white);
        b2.setTextColor(black);
        b3.setTextColor(white);

        cardView.setTag(position);

        // Set text
        textView.setText(labels[position]);

        // The Integer position tag is what links a tap back to its theme index.
        cardView.setOnClickListener(this);
        cardView.setTag(position);

        return cardView;
    }

    @Override
    public void onClick(View v) {
        // Get the position of the card from its tag
        if (v.getTag() != null && (v.getTag() instanceof Integer)) {
            // The position is written to AppState before the fragment is called, so the new index
            // is already stored when applyThemeToActivity runs.
            AppState.selectedTheme = (int) v.getTag();
            ThemeFragment themeFragment = (ThemeFragment) fragment;
            themeFragment.applyThemeToActivity(true);
        }
    }
}
