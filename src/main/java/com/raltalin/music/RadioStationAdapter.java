/*
 * RecyclerView adapter that shows one card per station, in the order stored through Utils. Each
 * card lets the user reorder stations by dragging a handle, enable or disable a station with a
 * toggle, and start a download task for it. The stored order array is the only data source: item
 * count, stable ids, binding, downloads and drag handling all read it fresh from
 * Utils.getStationOrder, and a finished drag writes a shifted copy back with
 * Utils.saveStationOrder. Views are built in code in onCreateViewHolder, and MyViewHolder finds
 * them by child index, so both must keep the same tree shape.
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

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.ironsource.sdk.mediation.R;

import java.util.ArrayList;

class RadioStationAdapter extends RecyclerView.Adapter<RadioStationAdapter.MyViewHolder>
        implements DraggableItemAdapter<RadioStationAdapter.MyViewHolder> {
    /**
     * Used for string resources, Utils storage and building views, and kept for the adapter's
     * lifetime.
     */
    final Context context;


    public RadioStationAdapter(Context context) {
        Song falseSong = new Song(StringResources.get(context, 2131952033));
        falseSong.videoLink = StringResources.get(context, 2131951995) + falseSong.id;



        this.context = context;

        // Stable ids come from getItemId, which returns the station id, so rows keep their
        // identity when the order changes.
        setHasStableIds(true);
    }

    /**
     * The button tag holds a row position, so the station id is looked up in the current stored
     * order when the click happens. Progress and result are written into the row's detail text.
     */
    private void startDownload(AppCompatButton btnDownload, TextView textInfo, View view) {
        final TaskCallback commandCallback = new TaskCallback() {
            @Override
            public void onStart() {
                // Disabling the button stops the same row from starting a second download while
                // this one runs.
                btnDownload.setEnabled(false);
                textInfo.setText(StringResources.get(context, 2131952402) + StringResources.get(context, 2131951757));
            }
            @Override
            public void onResult(Object obj, boolean updateUI) {
                // Only a Boolean true counts as success; false, null or any other type shows the
                // failure text.
                if ((obj instanceof Boolean) && ((Boolean) obj)) {
                    textInfo.setText(StringResources.get(context, 2131952402) + StringResources.get(context, android.R.string.ok));
                } else {
                    textInfo.setText(StringResources.get(context, 2131952402) + StringResources.get(context, 2131952487) );
                }
            }
        };
        // The thread pool executor lets downloads from several rows run at the same time instead
        // of queueing on AsyncTask's default serial executor.
        new DownloadTask(context, commandCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Utils.getStationOrder(context)[(int) btnDownload.getTag()]);
    }

    /**
     * Checked means enabled, so an unchecked toggle stores the station as disabled. Before the
     * first bind the tag is null, so a change at that point writes nothing.
     */
    private void updateToggleState(ToggleButton toggle, CompoundButton compoundButton, boolean isChecked) {
        if ((toggle.getTag() != null) && toggle.getTag() instanceof Integer) {
            Utils.setStationDisabled(context, (Integer) toggle.getTag(),!isChecked);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // The position indexes the stored order, so the row shows whichever station id currently
        // sits in that slot.
        final int currentRadioID = Utils.getStationOrder(context)[position];
        String inteli = StringResources.get(context, 2131951994);
        // Station id 4 gets a different middle part in its title text than every other station.
        if (currentRadioID == 4) {
            inteli += StringResources.get(context, 2131951971);
        } else {
            inteli += StringResources.get(context, 2131951749);
        }
        inteli += StringResources.get(context, 2131952065);

        holder.titleText.setText(StringResources.get(context, 2131951747) + Constants.SEPARATOR + currentRadioID + Constants.SEPARATOR + inteli);
        // Tag is the row position, read back by startDownload when the button is clicked.
        holder.actionButton.setTag(position);

        // Combines the station name from StationStats with its success count and its failure
        // count.
        holder.detailText.setText(StringResources.get(context, 2131951922) +
                StationStats.getInstance().getName(currentRadioID) +
                StringResources.get(Utils.getAppContext(), 2131951928) + Constants.SEPARATOR + StationStats.getInstance().getSuccessCount(currentRadioID) + Constants.SEPARATOR +
                StringResources.get(Utils.getAppContext(), 2131952199) + StringResources.get(Utils.getAppContext(), 2131951676) + StringResources.get(Utils.getAppContext(), 2131951928) + Constants.SEPARATOR + StationStats.getInstance().getFailureCount(currentRadioID) + Constants.SEPARATOR +
                StringResources.get(Utils.getAppContext(), 2131952116)
        );

        ArrayList<Integer> disabledRadios = Utils.getDisabledStations(context);
        // The tag is the station id, unlike the download button tag, which is the row position.
        // It is set first: setChecked fires the change listener, which writes the station of the
        // tag, so a recycled holder's old tag would overwrite the previous station's flag.
        holder.toggleButton.setTag(currentRadioID);
        // A station shows as checked unless its id is in the disabled list.
        holder.toggleButton.setChecked(!disabledRadios.contains(currentRadioID));


        // Drag state flags set on the holder by the drag manager.
        final int dragState = holder.getDragStateFlags();

        // The background is changed only when the drag manager marks the state as updated;
        // otherwise the holder keeps the color it already has.
        if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_UPDATED) != 0) {
            int color;

            // The row being dragged gets the stronger tint, and its foreground state is reset to
            // the empty set so no pressed look stays on it. Other rows get a lighter tint while a
            // drag runs, and at rest they get the themed card color.
            if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_ACTIVE) != 0) {
                color = Color.argb(50, 200, 100, 100);
                holder.cardView.getForeground().setState(new int[]{});
            } else if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_DRAGGING) != 0) {
                color = Color.argb(50, 150, 100, 100);
            } else {
                // Utils.resolveColors returns an array, and only its first entry is used.
                color = Utils.resolveColors(context, new int[]{2130968995}, new int[]{R.color.cardview_light_background})[0];
            }

            holder.cardView.setBackgroundColor(color);
        }
    }

    @Override
    public int getItemCount() {
        // An empty stored order gives zero rows.
        return Utils.getStationOrder(context).length;
    }

    @Override
    public long getItemId(int position) {
        // The station id doubles as the stable id, so ids must be unique within the order.
        return Utils.getStationOrder(context)[position];
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Builds the tree card → horizontal row → [text column, button row, drag handle];
        // MyViewHolder relies on this exact order of children.
        CardView cardView = new CardView(this.context);
        cardView.setClickable(true);
        cardView.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int[] foregroundColors= Utils.resolveColors(context, new int[]{android.R.attr.textColorPrimary}, new int[]{2131100226});
        cardView.setForeground(Utils.createForeground(foregroundColors[0]));

        LinearLayout vVertical = new LinearLayout(this.context);
        // This row is laid out horizontally and is 40dp high.
        vVertical.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Utils.dpToPx(context, 40)));
        vVertical.setOrientation(LinearLayout.HORIZONTAL);



        int margin = Utils.dpToPx(context, 3);

        // The 30dp strip at the end of the row is the drag handle; onCheckCanStartDrag tests touch
        // positions against its bounds.
        LinearLayout vDivider = new LinearLayout(this.context);
        LinearLayout.LayoutParams vDividerLayoutParameters = new LinearLayout.LayoutParams(Utils.dpToPx(context, 30), LinearLayout.LayoutParams.MATCH_PARENT) ;
        vDividerLayoutParameters.setMargins(0,0,0,0);
        vDividerLayoutParameters.gravity = Gravity.CENTER;
        vDivider.setLayoutParams(vDividerLayoutParameters);


        View line = new View(this.context);
        line.setPadding(0,0,0,0);
        line.setBackgroundColor(Utils.resolveColors(context, new int[]{com.applovin.sdk.R.attr.colorPrimaryDark}, new int[]{2131100217})[0]);


        LinearLayout.LayoutParams laparam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        laparam.setMargins(margin, margin, 0, margin);
        laparam.gravity = Gravity.CENTER;
        line.setLayoutParams(laparam);

        final LinearLayout ll = new LinearLayout(this.context);
        ll.setClickable(true);
        // With weight 2 against the button row's weight 1, leftover width is split 2:1 between the
        // text column and the buttons.
        LinearLayout.LayoutParams parent_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
        parent_layout_params.gravity = Gravity.NO_GRAVITY;
        ll.setOrientation(LinearLayout.VERTICAL);
        parent_layout_params.setMargins(margin, margin, margin, margin);
        parent_layout_params.gravity = Gravity.CENTER;
        ll.setLayoutParams(parent_layout_params);

        LinearLayout buttons = new LinearLayout(this.context);
        LinearLayout.LayoutParams buttons_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        buttons_layout_params.gravity = Gravity.RIGHT;
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setLayoutParams(buttons_layout_params);
        buttons.setGravity(Gravity.RIGHT);
        buttons.setPadding(0,0,margin, 0);

        TextView titleText = new TextView(this.context);
        TextView detailText = new TextView(this.context);
        detailText.setText(StringResources.get(context, 2131952402));
        detailText.setTextSize(10);

        final AppCompatButton btnDownload = new AppCompatButton(this.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utils.dpToPx(context, 80), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        btnDownload.setPadding(0, 0, 0, 0);
        btnDownload.setLayoutParams(layoutParams);

        ViewCompat.setBackgroundTintList(btnDownload, ColorStateList.valueOf(Utils.resolveColors(context, new int[]{2130968992}, new int[]{2131100221})[0]));

        btnDownload.setTextColor(Utils.resolveColors(context,
                new int[]{android.R.attr.textColorPrimary}, new int[]{2131100284})[0]);

        btnDownload.setText(StringResources.get(context, 2131952104));
        // The detailText captured here is the same TextView the holder binds, so download status
        // overwrites the statistics until the row is bound again.
        btnDownload.setOnClickListener(v -> startDownload(btnDownload, detailText, v));

        final ToggleButton toggle = new ToggleButton(this.context);
        toggle.setPadding(0, 0, 0, 0);
        // Reuses the download button's 80dp params object, so any change to it affects both
        // buttons.
        toggle.setLayoutParams(layoutParams);
        toggle.setTextColor(Color.BLACK);
        // The state is set before the listener exists, so this initial check writes nothing to
        // storage.
        toggle.setChecked(true);
        toggle.setTextOn( StringResources.get(context, 2131951682));
        toggle.setTextOff(StringResources.get(context, 2131952441));
        toggle.setOnCheckedChangeListener((compoundButton, isChecked) -> updateToggleState(toggle, compoundButton, isChecked));

        // The first matching state wins, so the empty set, which matches every state, must come
        // last: checked is green and everything else red.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] {}
        };

        int[] colors = new int[] {
                ContextCompat.getColor(context, android.R.color.holo_green_light),
                ContextCompat.getColor(context, android.R.color.holo_red_light)
        };
        ViewCompat.setBackgroundTintList(toggle, new ColorStateList(states, colors));
        // The order of these addView calls fixes the child indexes that MyViewHolder reads.
        ll.addView(titleText);
        ll.addView(detailText);

        buttons.addView(toggle);
        buttons.addView(btnDownload);

        vDivider.addView(line);

        vVertical.addView(ll);
        vVertical.addView(buttons);
        vVertical.addView(vDivider);

        cardView.addView(vVertical);

        MyViewHolder holder = new MyViewHolder(cardView);
        return holder;
    }
    
    /**
     * Finds widgets by fixed child index: row child 0 is the text column (title, then detail),
     * child 1 the buttons (toggle, then download), child 2 the handle holding the line.
     */
    public static class MyViewHolder extends AbstractDraggableItemViewHolder {
        public AppCompatButton actionButton;
        public TextView titleText;
        public TextView detailText;
        public CardView cardView;
        public ToggleButton toggleButton;
        public LinearLayout contentLayout;
        public LinearLayout dividerLayout;
        public View dividerView;

        public MyViewHolder(View v) {
            super(v);

            cardView = (CardView) v;
            contentLayout = (LinearLayout)cardView.getChildAt(0);
            titleText = (TextView) ((LinearLayout) contentLayout.getChildAt(0)).getChildAt(0);
            // Keeps the title on one line so the 40dp row height is not exceeded.
            titleText.setSingleLine(true);

            detailText = (TextView) ((LinearLayout) contentLayout.getChildAt(0)).getChildAt(1);
            toggleButton = (ToggleButton) ((LinearLayout) contentLayout.getChildAt(1)).getChildAt(0);
            actionButton = (AppCompatButton) ((LinearLayout) contentLayout.getChildAt(1)).getChildAt(1);


            dividerView = ((LinearLayout) contentLayout.getChildAt(2)).getChildAt(0);
            // The handle container, used by onCheckCanStartDrag as the touch target.
            dividerLayout = (LinearLayout) dividerView.getParent();

        }
    }


    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {


        // Dropping in the same slot changes nothing, so nothing is saved.
        if (fromPosition == toPosition) {
            return;
        }

        // Shift the ids between both positions and store the new order.
        int direction = (fromPosition < toPosition) ? 1 : -1;
        int [] RadioStationIDs = Utils.getStationOrder(context);
        final int item = RadioStationIDs[fromPosition];
        for(int index = fromPosition; index != toPosition; index += direction) {
            RadioStationIDs[index] = RadioStationIDs[index + direction];
        }
        RadioStationIDs[toPosition] = item;
        Utils.saveStationOrder(context, RadioStationIDs);
        // A full refresh rebinds every row from the new order, which also resets the position tags
        // on the download buttons.
        notifyDataSetChanged();
    }




    @Override
    public boolean onCheckCanDrop(int fromPosition, int toPosition) {
        // Every drop target is accepted.
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(@NonNull MyViewHolder holder, int position) {
        // No range is returned, so dragging is not limited to a range of positions.
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
    }

    @Override
    public void onItemDragStarted(int position) {
        // Rebinding at drag start lets onBindViewHolder apply the drag tint colors.
        notifyDataSetChanged();
    }



    @Override
    public int getItemViewType(int radioID) {
        // Every row uses the same view type, whatever the argument.
        return 1;
    }




    @Override
    public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
        // Dragging only starts when the touch falls on the handle at the end of the row.
        View container = holder.cardView;
        View dragHandle = holder.dividerLayout;
        // Adding 0.5F before the int cast rounds a non-negative translation to the nearest pixel.
        int offsetX = container.getLeft() + (int) (container.getTranslationX() + 0.5F);
        int handleTranslationX = (int) (dragHandle.getTranslationX() + 0.5F);
        int handleLeft = dragHandle.getLeft() + handleTranslationX;
        int handleRight = dragHandle.getRight() + handleTranslationX;
        // Only x is checked, and y is ignored. Example: card left 0 with no translation and a
        // handle spanning 300 to 380; a touch at x 320 starts a drag, while x 100 does not.
        int touchX = x - offsetX;
        return touchX >= handleLeft && touchX <= handleRight;
    }
}
