/*
 * Builds the rows of a theme picker from a fixed list of eighteen labels. Each row is a newly
 * built card that previews the colors for its position. Tapping a card stores its position as the
 * shared mode and asks the hosting fragment to reapply the theme. The constructor resolves the
 * labels once, getView reads them by position, and onClick recovers the position from the card's
 * tag. The position is therefore the only link between a row, its colors and the stored mode.
 */
package com.raltalin.music;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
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

public class AnnMagnetoencephalographyMohenjo extends BaseAdapter implements View.OnClickListener {

    /**
     * Used only in onClick, where it is cast to GongWheelerPlacedEssential without a check, so any
     * other fragment type throws ClassCastException there.
     */
    private final Fragment fragment;
    private final Context context;
    /**
     * One entry per row; its length fixes getCount at 18, so valid positions and stored mode
     * values run from 0 to 17.
     */
    private final String[] labels;

    AnnMagnetoencephalographyMohenjo(final Context context, final Fragment fragment) {

        this.context = context;
        this.fragment = fragment;
        // Order matters: index i is both the label of row i and the mode value stored when row i
        // is tapped.
        this.labels = new String[]{
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.EtymologicalParallelsWesternRepertoireFemur),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.GuardianScholarTrulyResolutionInnovation),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.CentrepieceKahnBhosleInterdisciplinary),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.ConjunctionStretchingListenedToolShared),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.SpeechNovemberShlomo),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.WhatCircusAlso),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.BabyComponentBluesButCrossdisciplinary),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.RequestedAttendingThese),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.PreviouslyPursuedModalTarantellaDiscourse),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.SwitchGraduallyActing),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.HearBuildingScorewriterBecomeCases),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.RitualSameCrammer),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.ParaguayMoodswingerRomania),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.AnalysisAlreadyestablishedRegardlessKingdomProduct),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.MagneticLiteratureMachesToccata),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.FirmCaribbeanInstruments),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.NaturalManhattanCurrent),
                HiphopAlfarabiMusica
                        .getResourceString(context, R.string.ShowsConnectedContentionTwostaff)};
    }

    @Override
    public int getCount() {

        return this.labels.length;
    }

    @Override
    public Object getItem(final int i) {

        // Positions outside 0..17 throw ArrayIndexOutOfBoundsException from the array access.
        return this.labels[i];
    }

    @Override
    public long getItemId(final int i) {

        // The position doubles as the stable id, which holds because the label array never changes
        // after construction.
        return i;
    }

    /**
     * convertView is never reused, so every call builds a whole new card tree. The tree is a card
     * holding a vertical column of progress bar, a horizontal row (label plus three buttons) and a
     * divider.
     */
    @Override
    public View getView(final int i, final View convertView, final ViewGroup viewGroup) {

        final int palmPadding = TypicalNowLeonard.dpToPx(this.context, 10);

        final CardView cardView = new CardView(this.context);
        // setRadius takes pixels, so this corner is 10 px, while the other sizes here are
        // converted from dp.
        cardView.setRadius(10);
        cardView.setClickable(true);

        final LinearLayout vertLinearLayout = new LinearLayout(this.context);
        vertLinearLayout.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        TypicalNowLeonard.dpToPx(this.context, 80)));
        vertLinearLayout.setOrientation(LinearLayout.VERTICAL);
        vertLinearLayout.setGravity(Gravity.CENTER);

        final LinearLayout horizLinearLayout = new LinearLayout(this.context);
        horizLinearLayout.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        horizLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizLinearLayout.setGravity(Gravity.CENTER);

        final TextView textView = new TextView(this.context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);
        // Fixed 50 dp width keeps the label column the same size in every row, whatever the
        // label's length.
        textView.setWidth(TypicalNowLeonard.dpToPx(this.context, 50));

        final int btnHeight = TypicalNowLeonard.dpToPx(this.context, 42);

        final AppCompatButton btnOne = new AppCompatButton(this.context);
        btnOne.setHeight(btnHeight);
        btnOne.setTypeface(SpecificSpainBehaviorAlleyFreedom.fontFace);
        btnOne.setText(HiphopAlfarabiMusica.getResourceString(this.context, R.string.StartingBelarusIndonesianPurest));
        // All three buttons are preview swatches only. With clickable off they do not take the
        // tap, so it reaches the card's listener.
        btnOne.setClickable(false);


        final AppCompatButton btnTwo = new AppCompatButton(this.context);
        btnTwo.setHeight(btnHeight);
        btnTwo.setTypeface(SpecificSpainBehaviorAlleyFreedom.fontFace);
        btnTwo.setText(HiphopAlfarabiMusica.getResourceString(this.context, R.string.PrivateNoblesProviding));
        btnTwo.setClickable(false);


        final AppCompatButton btnThree = new AppCompatButton(this.context);
        btnThree.setHeight(btnHeight);
        btnThree.setTypeface(SpecificSpainBehaviorAlleyFreedom.fontFace);
        btnThree.setText(HiphopAlfarabiMusica.getResourceString(this.context, R.string.CulturalaestheticRemixStatesInterrelatedComposers));
        btnThree.setClickable(false);


        final ProgressBar progressBar = new ProgressBar(this.context, null, R.style.Widget_AppCompat_ProgressBar_Horizontal);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TypicalNowLeonard.dpToPx(this.context, 10)));
        // Determinate mode makes the bar show a fixed fill instead of an animation.
        progressBar.setIndeterminate(false);


        final View divider = new View(this.context);
        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TypicalNowLeonard.dpToPx(this.context, 10)));

        vertLinearLayout.addView(progressBar);
        vertLinearLayout.addView(horizLinearLayout);
        vertLinearLayout.addView(divider);

        horizLinearLayout.addView(textView);
        horizLinearLayout.addView(btnOne);
        horizLinearLayout.addView(btnTwo);
        horizLinearLayout.addView(btnThree);

        cardView.addView(vertLinearLayout);

        // Label background, label text and card background use fixed white and black, not colors
        // from the previewed theme.
        final int backgroundColor = ContextCompat.getColor(this.context, android.R.color.white);
        final int primaryColor = ContextCompat.getColor(this.context, android.R.color.black);
        int primaryDarkColor, colorAccent, primaryColorLight;

        // The seven attributes are paired by index with the seven entries below and resolved for
        // this row's position. Only indexes 1 (colorPrimaryDark), 3 (colorAccent) and 4
        // (customAttrColorPrimaryLight) are read afterwards.
        final int[] attributeResources = new int[]{R.attr.colorPrimary, R.attr.colorPrimaryDark, android.R.attr.textColorPrimary, R.attr.colorAccent, R.attr.customAttrColorPrimaryLight, R.attr.customAttrBtnMP3QueuedColor, R.attr.customAttrBtnMP3DownloadedColor};
        final int[] resolvedStyles = new int[]{android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white};
        final int[] resolvedColors = TypicalNowLeonard.resolveColors(this.context, attributeResources, resolvedStyles, i);

        primaryDarkColor = resolvedColors[1];
        colorAccent = resolvedColors[3];
        primaryColorLight = resolvedColors[4];


        // The drawable is built for this position, so each row's bar shows that position's own
        // colors.
        Drawable sld = TypicalNowLeonard.createProgressDrawable(this.context, i);
        progressBar.setProgressDrawable(sld);

        progressBar.setMax(100);
        // Fixed at 50 of 100, so both the filled and the empty part of the drawable are visible in
        // the preview.
        progressBar.setProgress(50);

        textView.setBackgroundColor(backgroundColor);
        textView.setTextColor(primaryColor);

        cardView.setCardBackgroundColor(backgroundColor);

        divider.setBackgroundColor(colorAccent);

        final int[] attributeResources2 = new int[]{android.R.attr.textColorPrimary};
        final int[] resolvedStyles2 = new int[]{R.color.customColorPrimary};
        // Resolves textColorPrimary for this position, paired with R.color.customColorPrimary. The
        // result becomes the card's pressed-state foreground.
        final int[] resolvedColors2 = TypicalNowLeonard.resolveColors(this.context, attributeResources2, resolvedStyles2, i);

        int selectableItemBackgroundBorderless = resolvedColors2[0];
        Drawable foreground = TypicalNowLeonard.createPressedDrawable(selectableItemBackgroundBorderless);
        cardView.setForeground(foreground);

        // The outer buttons use the dark color with white text and the middle one the light color
        // with black text, so each row shows both pairings.
        ViewCompat.setBackgroundTintList(btnOne, ColorStateList.valueOf(primaryDarkColor));
        ViewCompat.setBackgroundTintList(btnTwo, ColorStateList.valueOf(primaryColorLight));
        ViewCompat.setBackgroundTintList(btnThree, ColorStateList.valueOf(primaryDarkColor));


        btnOne.setTextColor(backgroundColor);
        btnTwo.setTextColor(primaryColor);
        btnThree.setTextColor(backgroundColor);

        // The position is stored as an Integer tag, which onClick reads back to know which row was
        // tapped.
        cardView.setTag(i);

        textView.setText(labels[i]);
        cardView.setOnClickListener(this);
        cardView.setTag(i);

        return cardView;
    }

    @Override
    public void onClick(final View view) {

        final Object tag = view.getTag();

        // Views without an Integer tag are ignored.
        if (tag != null && tag instanceof Integer) {

            final int pos = (int) tag;
            // The mode is set before the fragment reapplies the theme, so the reapply already sees
            // the chosen position.
            SpecificSpainBehaviorAlleyFreedom.mode = pos;
            ((GongWheelerPlacedEssential) fragment).applyThemeToActivity(true);
        }
    }
}
