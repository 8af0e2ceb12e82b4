/*
 * Shows converters as draggable cards, each with its stats, an enable toggle and a test button.
 * Rows are built in code in onCreateViewHolder, and MyViewHolder finds their child views by index,
 * so both must keep the same layout order. Binding reads the converter key for a position, tags
 * the test button with the position and the toggle with the key, and tints the card from the
 * holder's drag flags. A finished drag rotates the order array, saves it and rebinds every row,
 * while toggles and tests write through MusicApplication and ConvertTask.
 */
package com.raltalin.music;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.ArrayList;

/**
 * Adapter over the saved converter order; every lookup goes through MusicApplication.getConverterOrder, so
 * positions and ids always reflect the persisted order, and reordering is saved only when a drag
 * finishes.
 */
class ConverterListAdapter extends RecyclerView.Adapter<ConverterListAdapter.MyViewHolder>
        implements DraggableItemAdapter<ConverterListAdapter.MyViewHolder> {
    /**
     * Shared by every row for resource, theme and saved-order lookups.
     */
    private final Context context;


    /**
     * Stable ids let RecyclerView track rows by converter key across the full rebinds that follow
     * drags.
     */
    public ConverterListAdapter(Context context) {
        MediaItem item = new MediaItem(ResourceStrings.get(context, 2131952310));
        item.videoLink = ResourceStrings.get(context, 2131951684) + item.id;
        this.context = context;
        setHasStableIds(true);
    }


    /**
     * Runs ConvertTask on the shared thread pool for the converter at the button's row and writes
     * the outcome into that row's status text. The button tag is a position, so the key is read
     * from the current order at click time; each finished drag rebinds every row, which keeps that
     * position current.
     */
    private void startConverterTest(AppCompatButton button, TextView textview, View v) {
        TaskCallback obj = new TaskCallback() {
            @Override
            public void postExecute(Object result, boolean stoppedEarly) {
                button.setEnabled(true);
                // Success needs a Boolean true result; null, false or a non-Boolean result all
                // show the failure text.
                if ((result instanceof Boolean) && (boolean) result) {
                    textview.setText(ResourceStrings.get(context, 2131952509) + ResourceStrings.get(context, android.R.string.ok));
                } else {
                    textview.setText(ResourceStrings.get(context, 2131952509) + ResourceStrings.get(context, 2131952036));
                }
            }

            @Override
            public void preExecute() {
                // The button stays disabled until postExecute re-enables it when the task
                // ends.
                button.setEnabled(false);
                textview.setText(ResourceStrings.get(context, 2131952509) + ResourceStrings.get(context, 2131952281));
            }
        };
        ConvertTask downloader = new ConvertTask(context, obj);
        // Unboxes the position tag set in onBindViewHolder; ConvertTask receives the converter key
        // at that index, not the position.
        downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MusicApplication.getConverterOrder(context)[(int) (Integer) button.getTag()]);
    }

    /**
     * Stores the disabled flag as the inverse of checked, under the converter key held in the tag;
     * a null or non-Integer tag skips the write, so a toggle before its first bind changes
     * nothing.
     */
    private void onToggleChanged(ToggleButton button, CompoundButton buttonView, boolean isChecked) {
        if (button.getTag() != null && button.getTag() instanceof Integer) {
            MusicApplication.setDisabledConverter(context, (Integer) button.getTag(), !isChecked);
        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        String fallbackText;
        int keyConverter = MusicApplication.getConverterOrder(context)[position];
        // Key 4 gets a different fallback label from every other key; the label is then framed by
        // two fixed strings in the title.
        if (keyConverter == 4) {
            fallbackText = ResourceStrings.get(context, 2131952200);
        } else {
            fallbackText = ResourceStrings.get(context, 2131952100);
        }
        String category = ResourceStrings.get(context, 2131952277) + fallbackText + ResourceStrings.get(context, 2131952486);
        holder.mTextViewTitle.setText(ResourceStrings.get(context, 2131952040) + Globals.spaceString + keyConverter + Globals.spaceString + category);
        // The test button keeps the position while the toggle keeps the key; startConverterTest
        // and onToggleChanged each depend on that split.
        holder.mButton.setTag(position);
        // Success rate, conversion time and download speed all come from the ConverterStats
        // singleton for this key, each followed by its unit string.
        holder.mTextViewStatus.setText(ResourceStrings.get(context, 2131952129) + ConverterStats.getInstance().getConverterSuccessRate(keyConverter) + ResourceStrings.get(MusicApplication.getAppContext(), 2131951631) + Globals.spaceString + ConverterStats.getInstance().getConverterConversionTime(keyConverter) + Globals.spaceString + ResourceStrings.get(MusicApplication.getAppContext(), 2131952360) + ResourceStrings.get(MusicApplication.getAppContext(), 2131951899) + ResourceStrings.get(MusicApplication.getAppContext(), 2131951631) + Globals.spaceString + ConverterStats.getInstance().getConverterDownloadSpeed(keyConverter) + Globals.spaceString + ResourceStrings.get(MusicApplication.getAppContext(), 2131952423));
        ArrayList<Integer> disabledConverterOrder = MusicApplication.getDisabledConverters(context);
        // setChecked fires the listener, so the tag must already hold this row's key or the old key
        // gets rewritten; setting the tag first keeps the write on the current converter.
        holder.toggleButton.setTag(keyConverter);
        holder.toggleButton.setChecked(!disabledConverterOrder.contains(keyConverter));
        int dragState = holder.getDragStateFlags();

        // drag state was updated
        if ((dragState & 0x80000000) != 0) {
            int bgResId;

            // item is active (2) or being dragged (1)
            if ((dragState & 2) != 0) {
                bgResId = Color.argb(50, 200, 100, 100);
                // Clearing the foreground state drops the pressed highlight from the state list
                // drawable set in onCreateViewHolder while the row is active.
                holder.mContainer.getForeground().setState(new int[]{});
            } else if ((dragState & 1) != 0) {
                bgResId = Color.argb(50, 150, 100, 100);
            } else {
                // Idle rows go back to the theme color, so a recycled holder does not keep a drag
                // tint.
                bgResId = MusicApplication.GetColorsForTheme(context, new int[]{2130969006}, new int[]{2131099974})[0];
            }

            holder.mContainer.setBackgroundColor(bgResId);
        }
    }

    @Override
    public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
        View containerView = holder.mContainer;
        View dragHandleView = holder.mDragHandleLayout;


        // Adding 0.5f before the int cast rounds a positive translation to the nearest pixel.
        final int offsetX = containerView.getLeft() + (int) (containerView.getTranslationX() + 0.5f);


        final int translateX = (int) (dragHandleView.getTranslationX() + 0.5f);

        return (x - offsetX >= (dragHandleView.getLeft() + translateX)
                && x - offsetX <= (dragHandleView.getRight() + translateX));
    }


    @Override
    public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
        return null;
    }

    @Override
    public int getItemCount() {
        // The row count follows the saved order's length; an empty order shows no rows.
        return MusicApplication.getConverterOrder(context).length;
    }

    @Override
    public long getItemId(int position) {
        // The converter key is the stable id, so each key may appear in the order only once for
        // RecyclerView to keep the rows apart.
        return MusicApplication.getConverterOrder(context)[position];
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardView view = new CardView(context);
        view.setClickable(true);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // This foreground state list gives the pressed highlight that onBindViewHolder clears for
        // an active row.
        StateListDrawable highlightedBackground = MusicApplication.CreateStateListDrawable(MusicApplication.GetColorsForTheme(context, new int[]{android.R.attr.textColorPrimary}, new int[]{2131100195})[0]);
        view.setForeground(highlightedBackground);

        LinearLayout mLinearLayoutContainer = new LinearLayout(context);
        mLinearLayoutContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MusicApplication.GetDPtoPixel(context, 40)));
        mLinearLayoutContainer.setOrientation(LinearLayout.HORIZONTAL);

        // A 3dp gap used as the margin around the handle bar and the text column, and as the
        // button group's right padding.
        int selection_padding = MusicApplication.GetDPtoPixel(context, 3);

        /* drag handle */
        View dragHandleView;
        LinearLayout dragHandleLayout = new LinearLayout(context);
        LinearLayout.LayoutParams dragHandleParamsLayout = new LinearLayout.LayoutParams(MusicApplication.GetDPtoPixel(context, 30), LinearLayout.LayoutParams.MATCH_PARENT);
        dragHandleParamsLayout.setMargins(0, 0, 0, 0);
        dragHandleParamsLayout.gravity = Gravity.CENTER;
        dragHandleLayout.setLayoutParams(dragHandleParamsLayout);
        dragHandleView = new View(context);
        dragHandleView.setPadding(0, 0, 0, 0);
        dragHandleView.setBackgroundColor(MusicApplication.GetColorsForTheme(context, new int[]{2130968920}, new int[]{2131100186})[0]);
        LinearLayout.LayoutParams scrollHandleParamsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        scrollHandleParamsLayout.setMargins(selection_padding, selection_padding, 0, selection_padding);
        scrollHandleParamsLayout.gravity = Gravity.CENTER;
        dragHandleView.setLayoutParams(scrollHandleParamsLayout);
        /* end drag handle */

        /* Container */
        LinearLayout mLinearLayoutMain = new LinearLayout(context);
        mLinearLayoutMain.setClickable(true);
        // Weight 2 against the button group's weight 1 splits the leftover width 2:1 between the
        // text column and the buttons.
        LinearLayout.LayoutParams mLinearLayoutMainParamsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2);
        mLinearLayoutMainParamsLayout.gravity = Gravity.NO_GRAVITY;
        mLinearLayoutMain.setOrientation(LinearLayout.VERTICAL);
        mLinearLayoutMainParamsLayout.setMargins(selection_padding, selection_padding, selection_padding, selection_padding);
        mLinearLayoutMainParamsLayout.gravity = Gravity.CENTER;
        mLinearLayoutMain.setLayoutParams(mLinearLayoutMainParamsLayout);
        /* End Container */

        LinearLayout.LayoutParams toggeLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        toggeLayoutParams.gravity = Gravity.RIGHT;
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setLayoutParams(toggeLayoutParams);
        buttonLayout.setGravity(Gravity.RIGHT);
        buttonLayout.setPadding(0, 0, selection_padding, 0);
        /* layout_title */
        ToggleButton toggleButton;
        TextView mTextViewTitle = new TextView(context);

        /* layout_status */
        TextView mTextViewStatus = new TextView(context);
        // Starts with the same prefix that startConverterTest puts before each status update.
        mTextViewStatus.setText(ResourceStrings.get(context, 2131952509));

        mTextViewStatus.setTextSize(10);

        AppCompatButton mButton;


        {
            mButton = new AppCompatButton(context);
            ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(MusicApplication.GetDPtoPixel(context, 80), LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            mButton.setPadding(0, 0, 0, 0);
            mButton.setLayoutParams(layoutParams);
            ViewCompat.setBackgroundTintList(mButton, ColorStateList.valueOf(MusicApplication.GetColorsForTheme(context, new int[]{2130969003}, new int[]{2131100190})[0]));

            mButton.setTextColor(MusicApplication.GetColorsForTheme(context, new int[]{android.R.attr.textColorPrimary}, new int[]{2131100253})[0]);
            mButton.setText(ResourceStrings.get(context, 2131951728));
            // The handler captures this holder's button and status view, so a result lands in
            // whichever row the holder is bound to when the task ends.
            mButton.setOnClickListener(v -> {
                ConverterListAdapter.this.startConverterTest(mButton, mTextViewStatus, v);
            });
        }
        {
            toggleButton = new ToggleButton(context);
            ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(MusicApplication.GetDPtoPixel(context, 80), LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            toggleButton.setPadding(0, 0, 0, 0);
            toggleButton.setLayoutParams(layoutParams);
            toggleButton.setTextColor(Color.BLACK);
            // Checked before the listener is attached, so this initial state triggers no
            // onToggleChanged write.
            toggleButton.setChecked(true);
            toggleButton.setTextOn(ResourceStrings.get(context, 2131951687));
            toggleButton.setTextOff(ResourceStrings.get(context, 2131951929));
            toggleButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                ConverterListAdapter.this.onToggleChanged(toggleButton, buttonView, isChecked);
            });

            // ColorStateList takes the first matching state, so the empty catch-all set must stay
            // last: checked toggles are green, everything else red.
            int[][] stateToggle = {{android.R.attr.state_checked}, {}};
            int[] colorToggleList = {ContextCompat.getColor(context, android.R.color.holo_green_light), ContextCompat.getColor(context, android.R.color.holo_red_light)};
            ViewCompat.setBackgroundTintList(toggleButton, new ColorStateList(stateToggle, colorToggleList));
        }

        // This add order fixes the indices used in MyViewHolder: text column 0, buttons 1, handle
        // 2, and inside the buttons, toggle 0 and test button 1.
        mLinearLayoutMain.addView(mTextViewTitle);
        mLinearLayoutMain.addView(mTextViewStatus);
        buttonLayout.addView(toggleButton);
        buttonLayout.addView(mButton);
        dragHandleLayout.addView(dragHandleView);
        mLinearLayoutContainer.addView(mLinearLayoutMain);
        mLinearLayoutContainer.addView(buttonLayout);
        mLinearLayoutContainer.addView(dragHandleLayout);
        view.addView(mLinearLayoutContainer);


        return new MyViewHolder(view);
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {

    }

    @Override
    public int getItemViewType(int position) {
        // Every row has one view type, so onCreateViewHolder never branches on viewType.
        return 1;
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Every target position accepts a drop.
        return true;
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        // An item dropped where it started returns before any save or refresh.
        if (fromPosition == toPosition) {
            return;
        }

        int direction = (fromPosition < toPosition ? 1 : -1);
        int[] converters = MusicApplication.getConverterOrder(context);

        int converterOrderTemp = converters[fromPosition];

        // Shifts each entry between the two positions one step toward fromPosition, then puts the
        // dragged key at toPosition. For example, [A,B,C,D] from 0 to 2 slides B and C left and
        // lands A at 2, giving [B,C,A,D]; from 3 to 1 gives [A,D,B,C].
        while (fromPosition != toPosition) {
            int nextId = (fromPosition + direction);
            converters[fromPosition] = converters[nextId];
            fromPosition = nextId;
        }

        converters[toPosition] = converterOrderTemp;

        // Saves the rotated array, then rebinds every row so button tags and ids follow the new
        // order.
        MusicApplication.SaveCurrentConverterOrder(context, converters);
        notifyDataSetChanged();
    }


    @Override
    public void onItemDragStarted(int position) {
        // Rebinds all rows so onBindViewHolder reads the new drag flags and tints the active card.
        notifyDataSetChanged();
    }

    /**
     * Looks up the card's views by child index in the tree built by onCreateViewHolder and keeps
     * direct references for binding and drag checks.
     */
    public static class MyViewHolder extends AbstractDraggableItemViewHolder {
        public CardView mContainer;
        public TextView mTextViewTitle;
        public TextView mTextViewStatus;
        public AppCompatButton mButton;
        public LinearLayout mLinearLayoutContainer;
        public ToggleButton toggleButton;
        public View mDragHandle;
        public LinearLayout mDragHandleLayout;

        public MyViewHolder(View v) {
            super(v);
            mContainer = (CardView) v; // whole view is a container
            mLinearLayoutContainer = (LinearLayout) mContainer.getChildAt(0);
            mTextViewTitle = (TextView) ((LinearLayout) mLinearLayoutContainer.getChildAt(0)).getChildAt(0);
            // Keeps the title to one line inside the fixed 40dp row.
            mTextViewTitle.setSingleLine(true);
            mTextViewStatus = (TextView) ((LinearLayout) mLinearLayoutContainer.getChildAt(0)).getChildAt(1);
            toggleButton = (ToggleButton) ((LinearLayout) mLinearLayoutContainer.getChildAt(1)).getChildAt(0);
            mButton = (AppCompatButton) ((LinearLayout) mLinearLayoutContainer.getChildAt(1)).getChildAt(1);
            mDragHandle = ((LinearLayout) mLinearLayoutContainer.getChildAt(2)).getChildAt(0);
            // The handle's parent is the 30dp layout at index 2; onCheckCanStartDrag measures
            // touch bounds against it rather than the inner bar.
            mDragHandleLayout = ((LinearLayout) mDragHandle.getParent());
        }
    }
}
