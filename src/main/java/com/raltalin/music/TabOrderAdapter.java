/*
 * Shows one row per entry of the int array from Utils.loadTabOrder, building each row view in code
 * and reloading the array in every call that needs it, so the saved order is the only list state.
 * Dragging a row by its colored handle shifts the array and saves it through Utils.saveTabOrder.
 * Each row's toggle updates the saved id list for its value, and its button runs a TabTask for the
 * value at that row's position, showing progress and outcome in the row's subtitle. MyViewHolder
 * finds its views by child index, so it depends on the exact view tree built in
 * onCreateViewHolder.
 */
package com.raltalin.music;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.sdk.R;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.ArrayList;

class TabOrderAdapter extends RecyclerView.Adapter<TabOrderAdapter.MyViewHolder> implements DraggableItemAdapter<TabOrderAdapter.MyViewHolder> {
    /**
     * Used for every resource lookup and for each load and save of the tab order and saved ids.
     */
    final Context context;

    public TabOrderAdapter(Context context) {
        VideoEntry videoList = new VideoEntry(
                StringResolver.getString(context, 2131951946)
        );
        videoList.videoLink = StringResolver.getString(context, 2131951778) + videoList.id;
        this.context = context;
        // Item ids are the stored values (see getItemId), so a row keeps its id as it moves.
        setHasStableIds(true);
    }

    /**
     * Builds a listener that updates the given button and subtitle, then runs TabTask on the
     * shared thread pool for the value at the button's tag, which onBindViewHolder sets to the
     * row's position. The tag must be an Integer or the cast throws, and the order is reloaded
     * here, so the position is read against the current saved order.
     */
    private void loadTrackInfo(AppCompatButton buttonRef, TextView textViewRef, View viewRef) {
        TaskListener onFeatchComplete = new TaskListener() {
            @Override
            public void onReset() {
                // The button stays disabled while the task runs; onResult enables it again.
                buttonRef.setEnabled(false);
                textViewRef.setText(
                        StringResolver.getString(context, 2131951993)
                                +
                                StringResolver.getString(context, 2131952264)
                );
            }

            @Override
            public void onResult(Object result, boolean isCanceled) {
                buttonRef.setEnabled(true);
                // Any result other than Boolean true, including null, shows the failure text;
                // isCanceled is not consulted.
                if (result instanceof Boolean && (boolean) result) {
                    textViewRef.setText(
                            StringResolver.getString(context, 2131951993)
                                    +
                                    StringResolver.getString(context, android.R.string.ok)
                    );
                } else {
                    textViewRef.setText(
                            StringResolver.getString(context, 2131951993)
                                    +
                                    StringResolver.getString(context, 2131952093)
                    );
                }
            }
        };
        new TabTask(context, onFeatchComplete).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Utils.loadTabOrder(context)[(int) buttonRef.getTag()]);
    }

    private void onToggleChanged(ToggleButton buttonRef, CompoundButton buttonView, boolean isChecked) {
        // Programmatic changes made in onBindViewHolder arrive with a null tag and are skipped.
        // The inverse of isChecked is passed because a checked toggle stands for a value absent
        // from the saved id list.
        if (buttonRef.getTag() != null && buttonRef.getTag() instanceof Integer)
            Utils.toggleSavedId(context, (int) buttonRef.getTag(), !isChecked);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The order of the addView calls below fixes the child indexes that MyViewHolder reads.
        CardView cardView = new CardView(context);
        cardView.setClickable(true);

        FrameLayout.LayoutParams cardLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
        );
        cardView.setLayoutParams(cardLayoutParams);
        cardView.setForeground(Utils.createPressedStateDrawable(Utils.getThemeColors(context, new int[]{android.R.attr.textColorPrimary}, new int[]{2131100191})[0]));

        LinearLayout linearLayout = new LinearLayout(context);
        // Each row is 40dp high; after the fixed 30dp color column, titleContainer (weight 2) and
        // toggleParent (weight 1) split the spare width 2:1.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(context, 40));
        linearLayout.setLayoutParams(linearLayoutParams);

        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        cardView.addView(linearLayout);
        int padding = Utils.dpToPx(context, 3);


        LinearLayout colorBars = new LinearLayout(context);

        LinearLayout.LayoutParams colorBarsLayoutParams = new LinearLayout.LayoutParams(Utils.dpToPx(context, 30), LinearLayout.LayoutParams.MATCH_PARENT);
        colorBarsLayoutParams.setMargins(0, 0, 0, 0);
        colorBarsLayoutParams.gravity = Gravity.CENTER;
        colorBars.setLayoutParams(colorBarsLayoutParams);
        View colorBar = new View(context);
        colorBar.setPadding(0, 0, 0, 0);
        colorBar.setBackgroundColor(Utils.getThemeColors(context, new int[]{R.attr.colorPrimaryDark}, new int[]{2131100182})[0]);

        LinearLayout.LayoutParams colorBarLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // 3dp margins on left, top and bottom but none on the right, so the bar leaves no gap on
        // its right side.
        colorBarLayoutParams.setMargins(padding, padding, 0, padding);
        colorBarLayoutParams.gravity = Gravity.CENTER;
        colorBar.setLayoutParams(colorBarLayoutParams);


        LinearLayout titleContainer = new LinearLayout(context);
        titleContainer.setClickable(true);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2f);
        // Only the CENTER value set a few lines below takes effect, because it overwrites
        // NO_GRAVITY before the params are applied.
        layoutParams.gravity = Gravity.NO_GRAVITY;
        titleContainer.setOrientation(LinearLayout.VERTICAL);

        layoutParams.setMargins(padding, padding, padding, padding);
        layoutParams.gravity = Gravity.CENTER;

        titleContainer.setLayoutParams(layoutParams);

        LinearLayout toggleParent = new LinearLayout(context);
        LinearLayout.LayoutParams toggleParentLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        );
        toggleParentLayoutParams.gravity = Gravity.RIGHT;
        toggleParent.setOrientation(LinearLayout.HORIZONTAL);
        toggleParent.setLayoutParams(toggleParentLayoutParams);
        toggleParent.setGravity(Gravity.RIGHT);
        toggleParent.setPadding(0, 0, padding, 0);


        TextView textView = new TextView(context);
        TextView subtitle = new TextView(context);
        subtitle.setText(
                StringResolver.getString(context, 2131951993));
        subtitle.setTextSize(10);

        AppCompatButton subscribeButton = new AppCompatButton(context);
        // This one LayoutParams object goes to both buttons, so each is 80dp wide and any change
        // to it affects both.
        LinearLayout.LayoutParams buttonDimens = new LinearLayout.LayoutParams(
                Utils.dpToPx(context, 80), LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonDimens.setMargins(0, 0, 0, 0);
        subscribeButton.setPadding(0, 0, 0, 0);
        subscribeButton.setLayoutParams(buttonDimens);


        ColorStateList colorStateListYT = ColorStateList.valueOf(Utils.getThemeColors(context, new int[]{2130968992},
                new int[]{2131100186})[0]);

        ViewCompat.setBackgroundTintList(subscribeButton, colorStateListYT);
        subscribeButton.setTextColor(Utils.getThemeColors(context, new int[]{android.R.attr.textColorPrimary}, new int[]{2131100249})[0]);
        subscribeButton.setText(StringResolver.getString(context, 2131952366));
        // Each click passes this row's own button and subtitle, so the status text appears in the
        // row that was clicked.
        subscribeButton.setOnClickListener(view -> {
            loadTrackInfo(subscribeButton, subtitle, view);
        });


        ToggleButton subscribedToggleButton = new ToggleButton(context);
        subscribedToggleButton.setPadding(0, 0, 0, 0);
        subscribedToggleButton.setLayoutParams(buttonDimens);
        subscribedToggleButton.setTextColor(Color.BLACK);
        // Only a starting state; onBindViewHolder sets the real one for each bound value.
        subscribedToggleButton.setChecked(true);
        subscribedToggleButton.setTextOn(StringResolver.getString(context, 2131951816));
        subscribedToggleButton.setTextOff(StringResolver.getString(context, 2131952382));

        subscribedToggleButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onToggleChanged(subscribedToggleButton, buttonView, isChecked);
        });

        // ColorStateList takes the first matching state set, so the empty set must stay last as
        // the fallback: green when checked, red otherwise.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };

        int[] colors = new int[]{
                ContextCompat.getColor(context, android.R.color.holo_green_light),
                ContextCompat.getColor(context, android.R.color.holo_red_light)
        };

// Applying the ColorStateList to the ToggleButton
        ColorStateList colorStateList = new ColorStateList(states, colors);
        ViewCompat.setBackgroundTintList(subscribedToggleButton, colorStateList);

        // Child order MyViewHolder relies on: linearLayout holds titleContainer, toggleParent,
        // colorBars; titleContainer holds title then subtitle; toggleParent holds toggle then
        // button.
        titleContainer.addView(textView);
        titleContainer.addView(subtitle);

        toggleParent.addView(subscribedToggleButton);
        toggleParent.addView(subscribeButton);

        colorBars.addView(colorBar);

        linearLayout.addView(titleContainer);
        linearLayout.addView(toggleParent);
        linearLayout.addView(colorBars);

        return new MyViewHolder(cardView);
    }

    /**
     * True only when the touch x falls inside the color bar column; y and position are unused.
     * Adding 0.5 before the int cast rounds each translation. Example: card left 16 with
     * translationX 0.4 gives (int) 0.9 = 0, so x = 330 becomes 314, inside a handle spanning 290
     * to 320.
     */
    @Override
    public boolean n(MyViewHolder holder, int position, int x, int y) {
        // Get the CardView and the container that serves as drag handle
        final CardView cardView = holder.card;
        final LinearLayout dragHandle = holder.colorContainer;

        // Calculate the x-coordinate relative to the Linear Layout containing the views
        final int adjustedX = x - (
                cardView.getLeft() + (int) (cardView.getTranslationX() + 0.5f)
        );

        // Calculate the left and right boundaries of the drag handle
        final int handleLeftX = (dragHandle.getLeft() + (int) (dragHandle.getTranslationX() + 0.5f));

        final int handleRightX = dragHandle.getRight() + (int) (dragHandle.getTranslationX() + 0.5f);

        // Check if the adjusted x-coordinate falls within the boundaries of the drag handle
        return adjustedX >= handleLeftX && adjustedX <= handleRightX;
    }

    @Override
    public ItemDraggableRange k(@NonNull MyViewHolder holder, int position) {
        // No range object is returned for any row.
        return null;
    }

    @Override
    public void o(int position) {
        // Rebinds every row, as no narrower change is reported.
        notifyDataSetChanged();
    }

    @Override
    public boolean j(int fromPosition, int toPosition) {
        // Every pair of positions is accepted.
        return true;
    }


    @Override
    public void d(int fromPosition, int toPosition) {
    }


    /**
     * Moves the value at fromPosition to toPosition, shifting those between one step toward
     * fromPosition, then saves. Example: [10, 20, 30, 40] from 1 to 3 keeps id 20, copies 30 and
     * 40 one slot left and gives [10, 30, 40, 20]; from 3 to 1 gives [10, 40, 20, 30].
     */
    @Override
    public void s(int fromPosition, int toPosition, boolean toEnd) {
        // Equal positions return before anything is loaded or saved.
        if (fromPosition == toPosition)
            return;

        int diff = fromPosition < toPosition ? 1 : -1;
        int[] items = Utils.loadTabOrder(context);

        // Kept before the loop, because the shift overwrites items[fromPosition].
        int id = items[fromPosition];

        while (fromPosition != toPosition) {
            // The loop stops once fromPosition reaches toPosition, so fromPosition + diff stays
            // inside the array while toPosition is a valid index.
            items[fromPosition] = items[fromPosition + diff];
            fromPosition += diff;
        }

        items[toPosition] = id;

        Utils.saveTabOrder(context, items);
        // Every row between the two positions changed, so all rows are rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share a single view type.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The stored value itself is the id; the order is reloaded on every call.
        return Utils.loadTabOrder(context)[position];
    }


    @Override
    public int getItemCount() {
        // Reloaded on each call, so the count follows the latest saved order.
        return Utils.loadTabOrder(context).length;
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The stored value for this position; a value of 4 picks a different middle string for the
        // title.
        int type = Utils.loadTabOrder(context)[position];
        String subtitleString = StringResolver.getString(context, 2131952276) +
                StringResolver.getString(
                        context,
                        (
                                (
                                        type == 4
                                )
                                        ? 2131952337 : 2131951743
                        )
                )
                +
                StringResolver.getString(context, 2131952288
                );

        holder.titleView.setText(
                StringResolver.getString(context, 2131951739)
                        +
                        Constants.spaceText
                        +
                        type
                        +
                        Constants.spaceText
                        +
                        subtitleString
        );
        // The position is stored so loadTrackInfo can look the value up when the button is
        // clicked.
        holder.subscribeButton.setTag(position);


        // Shows three figures from TabStatistics for this value (completion rate, average
        // duration, average speed), each joined to its resource strings.
        holder.subtitle.setText(
                StringResolver.getString(context,
                        2131952432)
                        +
                        TabStatistics.getInstance().getCompletionRate(type)
                        +
                        StringResolver.getString(Utils.getAppContext(),
                                2131951698)
                        +
                        Constants.spaceText
                        +
                        TabStatistics.getInstance().getAverageDuration(type)
                        +
                        Constants.spaceText
                        +
                        StringResolver.getString(Utils.getAppContext(),
                                2131952095)
                        +
                        StringResolver.getString(Utils.getAppContext(),
                                2131952398)
                        +
                        StringResolver.getString(Utils.getAppContext(),
                                2131951698)
                        +
                        Constants.spaceText
                        +
                        TabStatistics.getInstance().getAverageSpeed(type)
                        +
                        Constants.spaceText
                        +
                        StringResolver.getString(Utils.getAppContext(),
                                2131951973)


        );

        ArrayList<Integer> arrayList = Utils.getSavedIds(context);
        // Rows whose value is in the saved id list show unchecked; the tag is cleared first and
        // set afterwards, so the listener fired by setChecked always sees a null tag.
        holder.subscribedToggleButton.setTag(null);
        holder.subscribedToggleButton.setChecked(!arrayList.contains(type));
        holder.subscribedToggleButton.setTag(type);
        // Bits of the int returned by holder.a() pick the card background, but only when the top
        // bit (0x80000000, the sign bit) is set; otherwise the background is left unchanged. Bit
        // value 2 is tested before bit value 1, so with both set the first color wins.
        int flags = holder.a();
        if ((flags & 0x80000000) != 0) {
            int bgColor;
            if ((flags & 2) != 0) {
                // Alpha 50 of 255 makes the tint about 20% opaque; an empty state array clears the
                // foreground's pressed look.
                bgColor = Color.argb(50, 200, 100, 100);
                holder.card.getForeground().setState(new int[0]);
            } else if ((flags & 1) != 0) {
                bgColor = Color.argb(50, 150, 100, 100);
            } else {
                bgColor = Utils.getThemeColors(context, new int[]{2130968995}, new int[]{com.ironsource.sdk.mediation.R.color.cardview_light_background})[0];
            }

            // need to set background color
            holder.card.setBackgroundColor(bgColor);
        }
    }


    /**
     * Finds its views by child position in the tree built by onCreateViewHolder; adding, removing
     * or reordering views there makes these casts fail or pick the wrong view.
     */
    public static class MyViewHolder extends AbstractDraggableItemViewHolder {
        public CardView card;

        public AppCompatButton subscribeButton;

        public ToggleButton subscribedToggleButton;

        public TextView titleView;
        public TextView subtitle;
        public LinearLayout linearLayout;
        public LinearLayout colorContainer;
        public View colorBar;

        public MyViewHolder(View itemView) {
            super(itemView);

            card = (CardView) itemView;
            linearLayout = (LinearLayout) card.getChildAt(0);
            titleView = (TextView) ((LinearLayout) linearLayout.getChildAt(0)).getChildAt(0);
            titleView.setSingleLine(true);

            subtitle = (TextView) ((LinearLayout) linearLayout.getChildAt(0)).getChildAt(1);
            subscribedToggleButton = (ToggleButton) ((LinearLayout) linearLayout.getChildAt(1)).getChildAt(0);
            subscribeButton = (AppCompatButton) ((LinearLayout) linearLayout.getChildAt(1)).getChildAt(1);
            colorBar = ((LinearLayout) linearLayout.getChildAt(2)).getChildAt(0);
            // The colorBars layout that holds the bar; n uses its bounds as the drag handle.
            colorContainer = (LinearLayout) colorBar.getParent();
        }
    }

}
