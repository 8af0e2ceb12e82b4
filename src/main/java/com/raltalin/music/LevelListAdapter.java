/*
 * Backs a list of eighteen fixed level labels and turns each one into a freshly built card. A card
 * holds a progress bar, a row with the label and three non-interactive buttons, and a coloured
 * strip beneath. Colours come from theme attributes resolved per position through UiUtils. Each
 * card carries its position as a tag. Tapping a card writes that position to AppGlobals.level and
 * then notifies the owning fragment.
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

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

public class LevelListAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context context;
    /**
     * Must be a LevelSelectFragment, because onClick casts it without checking; any other fragment
     * throws ClassCastException on the first tap.
     */
    private final Fragment fragment;
    /**
     * Display texts in level order. Index i is both the adapter position and the value stored in
     * AppGlobals.level when card i is tapped.
     */
    private final String[] labels;

    LevelListAdapter(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
        // There are eighteen entries, giving positions 0 through 17. Reordering them renumbers the
        // levels that taps store.
        labels = new String[]{
                AppStrings.get(context, R.string.DisputedContinuumCountingScientific),
                AppStrings.get(context, R.string.MatingNecessaryIsmeniasPeter),
                AppStrings.get(context, R.string.ViolaGiovanniCriticInfluenceSocieties),
                AppStrings.get(context, R.string.IndustryAndersonHigh),
                AppStrings.get(context, R.string.RevealPrintworldArtists),
                AppStrings.get(context, R.string.SubjectExchangeViolins),
                AppStrings.get(context, R.string.ProgrammedFreeSequence),
                AppStrings.get(context, R.string.ProfessorRichlyPerformances),
                AppStrings.get(context, R.string.DoimpEdwardSociomusicologyEvidentAims),
                AppStrings.get(context, R.string.AskedPercentageLimitedInfluential),
                AppStrings.get(context, R.string.DurationBrainVariations),
                AppStrings.get(context, R.string.SequencedTechnicalTheorizedEleonoraTablets),
                AppStrings.get(context, R.string.IncreasedCouldAdesteHer),
                AppStrings.get(context, R.string.PinkersSundaneseIntroduceImpactBallerinas),
                AppStrings.get(context, R.string.VocalistEnglandAgainstPhysical),
                AppStrings.get(context, R.string.ActaPrinciplesPalestineResultPhilosophy),
                AppStrings.get(context, R.string.ImmanuelLibraryConnected),
                AppStrings.get(context, R.string.SubscriptionScratchingGraphicMagicComputer)
        };

    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since the label array is never reassigned after
        // construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored and a complete card hierarchy is built on every call, so no
        // recycled view state carries over between positions.
        int progressViewHeight = UiUtils.dpToPx(context, 10);

        CardView cardView = new CardView(context);
        cardView.setRadius(10);
        cardView.setClickable(true);

        // The outer column has a fixed height from dpToPx(context, 80). It stacks the progress
        // bar, then the label-and-buttons row, then the strip, following the addView order below.
        LinearLayout vBax = new LinearLayout(context);
        vBax.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(context, 80)
        ));
        vBax.setOrientation(LinearLayout.VERTICAL);
        vBax.setGravity(Gravity.CENTER);

        LinearLayout hBax = new LinearLayout(context);
        hBax.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        hBax.setOrientation(LinearLayout.HORIZONTAL);
        hBax.setGravity(Gravity.CENTER);

        //- TextView

        TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        textView.setGravity(Gravity.CENTER);
        // A fixed width keeps the label column the same size on every card. Because the button
        // texts are also the same on every card, the buttons line up from row to row.
        textView.setWidth(UiUtils.dpToPx(context, 50));

        int h = UiUtils.dpToPx(context, 42);

        AppCompatButton button = new AppCompatButton(context);
        button.setHeight(h);
        button.setTypeface(AppGlobals.customTypeface);
        button.setText(AppStrings.get(context, R.string.ConsumersDurationTheoriesFiguresJapanese));
        // The buttons are made non-clickable so they do not consume taps, which leaves the
        // clickable card and its listener as the tap target.
        button.setClickable(false);

        AppCompatButton button2 = new AppCompatButton(context);
        button2.setHeight(h);
        button2.setTypeface(AppGlobals.customTypeface);
        button2.setText(AppStrings.get(context, R.string.JingleCreatesBhosleNotateGuests));
        button2.setClickable(false);

        AppCompatButton button3 = new AppCompatButton(context);
        button3.setHeight(h);
        button3.setTypeface(AppGlobals.customTypeface);
        button3.setText(AppStrings.get(context, R.string.MusicianTakeConcernsVersionPrinciple));
        button3.setClickable(false);

        // Progress is set to 50 of a maximum of 100 below, so every card shows the same fill
        // level; only the drawable varies with position.
        ProgressBar progressView = new ProgressBar(context, null, R.style.Widget_AppCompat_ProgressBar_Horizontal);
        progressView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                progressViewHeight
        ));
        progressView.setIndeterminate(false);

        View mockLine = new View(context);
        mockLine.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                UiUtils.dpToPx(context, 10)
        ));

        // The order of these addView calls fixes the vertical stacking and the left-to-right
        // order: label, then button, button2 and button3.
        vBax.addView(progressView);
        vBax.addView(hBax);
        vBax.addView(mockLine);
        hBax.addView(textView);
        hBax.addView(button);
        hBax.addView(button2);
        hBax.addView(button3);

        cardView.addView(vBax);

        int white = ContextCompat.getColor(context, android.R.color.white);
        int black = ContextCompat.getColor(context, android.R.color.black);
        // Resolves seven theme attributes for this position, passing seven white colour resources
        // as the paired fallbacks. Below, index 1 is colorPrimaryDark, 3 is colorAccent and 4 is
        // customAttrColorPrimaryLight.
        int[] c = UiUtils.resolveColors(
                context, new int[]{
                        R.attr.colorPrimary,
                        R.attr.colorPrimaryDark,
                        android.R.attr.textColorPrimary,
                        R.attr.colorAccent,
                        R.attr.customAttrColorPrimaryLight,
                        R.attr.customAttrBtnMP3QueuedColor,
                        R.attr.customAttrBtnMP3DownloadedColor
                },
                new int[]{android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white},
                position
        );

        progressView.setProgressDrawable(UiUtils.createProgressDrawable(context, position));
        progressView.setMax(100);
        progressView.setProgress(50);
        textView.setBackgroundColor(white);
        textView.setTextColor(black);

        cardView.setCardBackgroundColor(white);
        // The bottom strip takes c[3], the colorAccent entry.
        mockLine.setBackgroundColor(c[3]);

        // A second lookup gives the pressed-overlay colour from textColorPrimary, with
        // customColorPrimary as its paired fallback.
        int[] c1 = UiUtils.resolveColors(
                context, new int[]{android.R.attr.textColorPrimary},
                new int[]{R.color.customColorPrimary},
                position
        );
        cardView.setForeground(UiUtils.createPressedDrawable(c1[0]));

        // button and button3 share the colorPrimaryDark tint with white text. button2 gets the
        // customAttrColorPrimaryLight tint with black text.
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(c[1]));
        ViewCompat.setBackgroundTintList(button2, ColorStateList.valueOf(c[4]));
        ViewCompat.setBackgroundTintList(button3, ColorStateList.valueOf(c[1]));

        button.setTextColor(white);
        button2.setTextColor(black);
        button3.setTextColor(white);

        cardView.setTag(position);

        textView.setText(labels[position]);

        // onClick reads back the tag set here and ignores the click unless the tag is an Integer.
        cardView.setOnClickListener(this);
        cardView.setTag(position);

        return cardView;
    }

    @Override
    public void onClick(View v) {
        // The instanceof test also rules out null, so only views tagged with an Integer position
        // react.
        if (v.getTag() != null && v.getTag() instanceof Integer) {
            // The level is stored before the fragment callback runs, so the fragment can read the
            // chosen level. For example, tapping the third card stores 2.
            AppGlobals.level = (int) v.getTag();
            LevelSelectFragment f = (LevelSelectFragment) fragment;
            f.onLevelSelected(true);
        }
    }

}
