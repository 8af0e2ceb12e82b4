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

/**
 * Supplies one preview card per title in a list of themes. Each card is built fresh in getView
 * with a half-filled progress bar, a row holding a label and three sample buttons, and a colored
 * strip, all tinted from the theme at that position. Titles are resolved once in the constructor,
 * and the position serves as item id and theme index. Clicking a card stores its position in
 * AppGlobals.errorCount and asks the owning fragment, which must be a ThemeSelectionFragment, to
 * refresh.
 */
public class ThemePreviewAdapter extends BaseAdapter implements View.OnClickListener {

    private final Context context;
    private final Fragment fragment;
    private final String[] titles;

    ThemePreviewAdapter(@NonNull Context context, @NonNull Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
        // Eighteen titles; array order fixes each title's position, and getView passes that
        // position to AppUtils.resolveColorsForTheme as the theme index.
        this.titles = new String[]{
                StringResolver.getString(context, 2131952102),
                StringResolver.getString(context, 2131951854),
                StringResolver.getString(context, 2131952050),
                StringResolver.getString(context, 2131952091),
                StringResolver.getString(context, 2131952370),
                StringResolver.getString(context, 2131952383),
                StringResolver.getString(context, 2131951741),
                StringResolver.getString(context, 2131951928),
                StringResolver.getString(context, 2131952098),
                StringResolver.getString(context, 2131951971),
                StringResolver.getString(context, 2131952058),
                StringResolver.getString(context, 2131951681),
                StringResolver.getString(context, 2131952067),
                StringResolver.getString(context, 2131952536),
                StringResolver.getString(context, 2131952159),
                StringResolver.getString(context, 2131951988),
                StringResolver.getString(context, 2131951958),
                StringResolver.getString(context, 2131952135)
        };
    }

    @Override
    public int getCount() {
        // One row per title, so positions run from 0 to 17.
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView is not reused; every call builds a new card tree.
     */
    @Override
    public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        AppUtils.dpToPx(context, 10);

        CardView cardView = new CardView(context);
        cardView.setRadius(10f);
        cardView.setClickable(true);

        LinearLayout linearLayout = new LinearLayout(context);
        // Fixed 80 dp card height; dpToPx converts density-independent pixels to pixels.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 80)));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);

        LinearLayout linearLayoutText = new LinearLayout(context);
        linearLayoutText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayoutText.setOrientation(LinearLayout.HORIZONTAL);
        linearLayoutText.setGravity(Gravity.CENTER);

        TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);
        textView.setWidth(AppUtils.dpToPx(context, 50));

        int heightPX = AppUtils.dpToPx(context, 42);
        AppCompatButton btnFav = new AppCompatButton(context);
        btnFav.setHeight(heightPX);
        btnFav.setTypeface(AppGlobals.appTypeface);
        btnFav.setText(StringResolver.getString(context, 2131952517));
        // The buttons are only samples and take no clicks, so a tap on them reaches the card's
        // listener.
        btnFav.setClickable(false);
        AppCompatButton btnMenu = new AppCompatButton(context);
        btnMenu.setHeight(heightPX);
        btnMenu.setTypeface(AppGlobals.appTypeface);
        btnMenu.setText(StringResolver.getString(context, 2131952131));
        btnMenu.setClickable(false);
        AppCompatButton btnPlay = new AppCompatButton(context);
        btnPlay.setHeight(heightPX);
        btnPlay.setTypeface(AppGlobals.appTypeface);
        btnPlay.setText(StringResolver.getString(context, 2131952320));
        btnPlay.setClickable(false);

        ProgressBar progressView = new ProgressBar(context, null, R.style.Widget_AppCompat_ProgressBar_Horizontal);
        progressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 10)));
        // A determinate bar with max 100 and progress 50 shows a half-filled track in the theme's
        // colors.
        progressView.setIndeterminate(false);

        View view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 10)));

        // Vertical stack: progress bar on top, then the row of label and buttons, then a 10 dp
        // strip.
        linearLayout.addView(progressView);
        linearLayout.addView(linearLayoutText);
        linearLayout.addView(view);

        linearLayoutText.addView(textView);
        linearLayoutText.addView(btnFav);
        linearLayoutText.addView(btnMenu);
        linearLayoutText.addView(btnPlay);

        cardView.addView(linearLayout);

        // Label text, label background, card background and button text use fixed white and black
        // rather than theme colors.
        int backColor = ContextCompat.getColor(context, android.R.color.white);
        int fontColor = ContextCompat.getColor(context, android.R.color.black);

        // Colors of the theme shown at this position
        int[] backgrounds = AppUtils.resolveColorsForTheme(context, new int[]{
                R.attr.colorPrimary,
                R.attr.colorPrimaryDark,
                android.R.attr.textColorPrimary,
                R.attr.colorAccent,
                2130968996,
                2130968994,
                2130968993
        }, new int[]{
                android.R.color.white,
                android.R.color.white,
                android.R.color.white,
                android.R.color.white,
                android.R.color.white,
                android.R.color.white,
                android.R.color.white
        }, position);

        // The progress drawable is also chosen by position.
        progressView.setProgressDrawable(AppUtils.createDividerDrawable(context, position));
        progressView.setMax(100);
        progressView.setProgress(50);

        textView.setBackgroundColor(backColor);
        textView.setTextColor(fontColor);
        cardView.setCardBackgroundColor(backColor);
        // Only entries 1, 3 and 4 of backgrounds are read: 3 colors the strip, 1 tints the
        // favourite and play buttons, 4 tints the menu button. White is each attribute's fallback.
        view.setBackgroundColor(backgrounds[3]);
        // A single attribute, text color, resolved for this theme with its own fallback color
        // resource; the result feeds the card's pressed-state overlay.
        int[] foreground = AppUtils.resolveColorsForTheme(context, new int[]{
                android.R.attr.textColorPrimary
        }, new int[]{
                2131100191
        }, position);

        int opaqueColorForeground = foreground[0];

        cardView.setForeground(AppUtils.createPressedStateDrawable(opaqueColorForeground));

        ViewCompat.setBackgroundTintList(btnFav, ColorStateList.valueOf(backgrounds[1]));
        ViewCompat.setBackgroundTintList(btnMenu, ColorStateList.valueOf(backgrounds[4]));
        ViewCompat.setBackgroundTintList(btnPlay, ColorStateList.valueOf(backgrounds[1]));

        btnFav.setTextColor(backColor);
        btnMenu.setTextColor(fontColor);
        btnPlay.setTextColor(backColor);

        // The position stored as the tag is what onClick reads back.
        cardView.setTag(position);
        textView.setText(titles[position]);

        cardView.setOnClickListener(this);
        cardView.setTag(position);

        return cardView;
    }

    @Override
    public void onClick(View view) {
        // Only an Integer tag is acted on; the cast below requires the fragment given to the
        // constructor to be a ThemeSelectionFragment, or a ClassCastException follows.
        if (view.getTag() != null && view.getTag() instanceof Integer) {
            // The chosen position is stored before refresh(true) runs.
            AppGlobals.errorCount = (int) view.getTag();
            ((ThemeSelectionFragment) fragment).refresh(true);
        }
    }
}
