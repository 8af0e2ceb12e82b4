/*
 * Shows one draggable card per server id, in the order returned by AppUtil.getServerOrder, with
 * every row view built in code rather than inflated. Binding fills the title and the ServerStats
 * figures, and sets the enable toggle from AppUtil.getDisabledServers. The toggle writes back
 * through AppUtil.setServerDisabled. The test button runs ServerTestTask and reports the outcome
 * in the row's status text. Dragging a handle reorders the array, saves it with
 * AppUtil.saveServerOrder, and redraws the list. MyViewHolder finds each view by child index, so
 * it depends on the exact order in which onCreateViewHolder adds them.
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

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.ArrayList;

class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.MyViewHolder> 
implements DraggableItemAdapter<ServerListAdapter.MyViewHolder> {
    final Context context;

    public ServerListAdapter(Context context) {
        VideoItem ytItem = new VideoItem
        (ResourceUtil.getResourceString
         (context, R.string.AnalysisEuropeanTimbreExpel ));

        ytItem.videoLink = ResourceUtil.getResourceString
        (context, R.string.PromotingHansDhrupad) + ytItem.id;

        this.context = context;
        // Stable ids are the server ids from getItemId, so RecyclerView keeps track of rows across
        // the full notifyDataSetChanged calls made after drags.
        setHasStableIds(true);
    }
    // A drag may only start when the touch lands on the drag handle
    @Override
    public boolean onCheckCanStartDrag(MyViewHolder holder,
			   int position, int x, int y)
	{
		View c = holder.container;
		View h = holder.dragHandleLayout;
		// offsetX is the card's left edge plus its translation, rounded by adding 0.5, so x -
		// offsetX is the touch position relative to the card. That value must fall between the
		// handle layout's left and right edges, each shifted by the handle's own translation.
		// Example: handle from 300 to 330 with no translation; x - offsetX = 310 allows a drag,
		// 200 does not.
		int offsetX = c.getLeft() + (int)(c.getTranslationX() + 0.5f);
        int handleOffsetX = (int)(h.getTranslationX() + 0.5f);
        return (x-offsetX >= h.getLeft() + handleOffsetX) && (x-offsetX <= h.getRight() + handleOffsetX);
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup p1, int p2) {
        // Builds card > row > [content column, button row, 30dp handle column]; the parent and
        // viewType arguments are not used because every row is identical.
        final CardView cardView = new CardView(context);
        cardView.setClickable(true);

        FrameLayout.LayoutParams paramsCv = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);                
        cardView.setLayoutParams(paramsCv);

        cardView.setForeground(AppUtil.createForeground(AppUtil.resolveColors
                                                   (context, new int[]{android.R.attr.textColorPrimary}, new int[]{R.color.customColorPrimary})[0]));


        final LinearLayout parentContainer = new LinearLayout(context);
        // Each row has a fixed height of 40dp whatever its text.
        parentContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dpToPx(context, 40)));
        parentContainer.setOrientation(LinearLayout.HORIZONTAL);
        final int lMargim = AppUtil.dpToPx(context, 3);


        LinearLayout layoutBigHandle = new LinearLayout(context);
        LinearLayout.LayoutParams paramsLBigHandle = new LinearLayout.LayoutParams
            (AppUtil.dpToPx(context, 30), LinearLayout.LayoutParams.MATCH_PARENT);
        paramsLBigHandle.setMargins(0, 0, 0, 0);
        paramsLBigHandle.gravity = Gravity.CENTER;        

        layoutBigHandle.setLayoutParams(paramsLBigHandle);

        final View vHandle = new View(context);
        vHandle.setPadding(0, 0, 0, 0);


        vHandle.setBackgroundColor(AppUtil.resolveColors
                                   (context, new int[]{R.attr.colorPrimaryDark}, new int[]{R.color.customColorBtnDelete})[0]);

        LinearLayout.LayoutParams paramsHandle = new LinearLayout.LayoutParams
            (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);   
        paramsHandle.setMargins(lMargim, lMargim, 0, lMargim);
        paramsHandle.gravity = Gravity.CENTER;

        vHandle.setLayoutParams(paramsHandle);



        // CONTENT CONTAINER

        final LinearLayout contentContainer = new LinearLayout(context);
        contentContainer.setClickable(true);

        // Content gets weight 2 and buttons weight 1, so leftover width is shared 2:1 between
        // them. The handle column has no weight and stays 30dp.
        LinearLayout.LayoutParams paramsLContent = new LinearLayout.LayoutParams
            (android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 2);  
        paramsLContent.gravity = Gravity.NO_GRAVITY;        

        contentContainer.setOrientation(LinearLayout.VERTICAL);
        paramsLContent.setMargins(lMargim, lMargim, lMargim, lMargim);
        paramsLContent.gravity = Gravity.CENTER;
        contentContainer.setLayoutParams(paramsLContent);

		LinearLayout.LayoutParams paramsLButtons = new LinearLayout.LayoutParams
            (android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1);  
        paramsLButtons.gravity = Gravity.RIGHT;        
		
		LinearLayout buttonsLayoutContainer = new LinearLayout(context);
		buttonsLayoutContainer.setOrientation(LinearLayout.HORIZONTAL);
		buttonsLayoutContainer.setLayoutParams(paramsLButtons);
		buttonsLayoutContainer.setGravity(Gravity.RIGHT);
		buttonsLayoutContainer.setPadding(0, 0, lMargim, 0);
		
		
        // tv1 becomes MyViewHolder.titleText and status becomes infoText. The callback below
        // writes into status, which replaces the stats text until the row is bound again.
        TextView tv1 = new TextView(context);
        final TextView status = new TextView(context);
        status.setText(ResourceUtil.getResourceString(context, R.string.StravinskyArgumentStructuredNationalistic));
        status.setTextSize(10);
		
        // BUTTON
		final AppCompatButton btToggle  = new AppCompatButton(context);
        // One 80dp LayoutParams object is shared by both buttons.
        ViewGroup.MarginLayoutParams param = new LinearLayout.LayoutParams(AppUtil.dpToPx(context, 80), LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(0, 0, 0, 0);        
        btToggle.setPadding(0, 0, 0, 0);   
        btToggle.setLayoutParams(param);

        ViewCompat.setBackgroundTintList(btToggle,
		ColorStateList.valueOf(AppUtil.resolveColors
							   (context, new int[] {R.attr.customAttrBtnMP3Color},
								new int[] {R.color.customColorBtnNormal})[0]));

        btToggle.setTextColor(AppUtil.resolveColors
							  (context, new int[] {android.R.attr.textColorPrimary}, new int[] {R.color.customColorTextPrimaryBlack})[0]);

		btToggle.setText(ResourceUtil.getResourceString(context, R.string.ConsistedBeautyOclc));

        // The button's tag holds the adapter position set in onBindViewHolder. It is mapped
        // through the current server order, so the test targets whichever server that row shows at
        // click time.
        btToggle.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View p1) {
					TaskCallback c = new TaskCallback(){

						@Override
						public void onStart() {
							// Disabling the button until onFinish stops a second test starting
							// from the same row while one runs.
							btToggle.setEnabled(false);
							status.setText(ResourceUtil.getResourceString(context, R.string.StravinskyArgumentStructuredNationalistic) + ResourceUtil.getResourceString(context, R.string.DigitalEngagementsAcademics));

						}
						@Override
						public void onFinish(Object result, boolean succeded) {
							btToggle.setEnabled(true);
							// Only a Boolean true result shows the ok text; null, false or any
							// non-Boolean result shows the other string.
							if(result instanceof Boolean && (Boolean) result)
								status.setText(ResourceUtil.getResourceString(context, R.string.StravinskyArgumentStructuredNationalistic) + ResourceUtil.getResourceString(context, android.R.string.ok));
							else 
								status.setText(ResourceUtil.getResourceString(context, R.string.StravinskyArgumentStructuredNationalistic) + ResourceUtil.getResourceString(context, R.string.RenaissanceDoiactLaosFar));
						}

					};
					// THREAD_POOL_EXECUTOR lets tests from several rows run in parallel instead of
					// queuing on AsyncTask's serial default.
					new ServerTestTask(context, c).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtil.getServerOrder(context)[((Integer) btToggle.getTag())]);
				}			

			});
		final ToggleButton btDefault  = new ToggleButton(context);
        btDefault.setPadding(0, 0, 0, 0);   
        btDefault.setLayoutParams(param);
        btDefault.setTextColor(Color.BLACK);


        // Checked means enabled, and the listener stores the inverse as the disabled flag;
        // onBindViewHolder then sets the real state.
        btDefault.setChecked(true);


        btDefault.setTextOn(ResourceUtil.getResourceString(context, R.string.BandleaderAcademicActual)); // Display this text when the toggle button is toggled on
        btDefault.setTextOff(ResourceUtil.getResourceString(context, R.string.TypesConnectFewActive)); // Display this text when the toggle button is toggled off

        btDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener (){
				@Override
				public void onCheckedChanged(CompoundButton p1, boolean p2) {
					// The tag is cleared before setChecked in onBindViewHolder, so restoring that
					// state writes nothing.
					if(btDefault.getTag() != null && btDefault.getTag() instanceof Integer)
						AppUtil.setServerDisabled(context, (Integer) btDefault.getTag(), !p2);
				}

			});

        // The checked entry must come first because the empty state set matches every state.
        // Checked rows are green and all others red.
        ColorStateList colorList = new ColorStateList(
            new int[][] { new int[] { android.R.attr.state_checked }, new int[] { } },
            new int[] { ContextCompat.getColor(context, android.R.color.holo_green_light), ContextCompat.getColor(context, android.R.color.holo_red_light) }
        );
        ViewCompat.setBackgroundTintList(btDefault, colorList);
		
        // END BUTTON


		contentContainer.addView(tv1);
        // Child order here and below is what the getChildAt indices in MyViewHolder expect:
        // content column 0, buttons 1 (toggle, then test), handle 2.
        contentContainer.addView(status);

		buttonsLayoutContainer.addView(btDefault);
		buttonsLayoutContainer.addView(btToggle);
        layoutBigHandle.addView(vHandle);

        parentContainer.addView(contentContainer);
        parentContainer.addView(buttonsLayoutContainer);
        parentContainer.addView(layoutBigHandle);


        cardView.addView(parentContainer);

        // ViewHolder instantiation
        MyViewHolder viewHolder = new MyViewHolder(cardView);

        return viewHolder;
    }
    @Override
    public void onBindViewHolder(final ServerListAdapter.MyViewHolder holder, int position)
	{
        final Context context = this.context;
        // Positions are turned into server ids through the saved order on each bind, so a bind
        // after a drag shows the new arrangement.
        final int id = AppUtil.getServerOrder(context)[position];
        // The summary text picks one of two strings depending on whether the id equals 4.
        String summary = ResourceUtil.getResourceString(context, R.string.SoftnessAcousticConcert) +
            ((id == 4) ? ResourceUtil.getResourceString(context, R.string.NotreDiesProgrammedJosephSpawned) : 
             ResourceUtil.getResourceString(context, R.string.SelectionPhilippinesNecessitatedTextbooksConsisted));
        summary += ResourceUtil.getResourceString(context, R.string.OnceHenryTextsPrinted);


        // Title is label, space, id, space, summary, kept to one line by the holder.
        holder.titleText.setText(ResourceUtil.getResourceString(context, R.string.ContextNonwesternBronzeMigratedPiece) + AppGlobals.spaceSeparator + id + AppGlobals.spaceSeparator + summary);


        // The test button's tag holds the position while the toggle's tag holds the id; the click
        // handler and the toggle listener each depend on this.
        holder.testButton.setTag(position);

        // Joins flagged percent, average time and average speed for this id from the ServerStats
        // singleton; some of the strings are read through the application context rather than the
        // adapter's context.
        String txtTimes = ResourceUtil.getResourceString(context, R.string.InventedBiologicallyTestProportion) +
			ServerStats.getInstance().getFlaggedPercent(id) + ResourceUtil.getResourceString(AppUtil.getAppContext(), R.string.MoysQuickerEvery) 
			+ AppGlobals.spaceSeparator + ServerStats.getInstance().getAverageTime(id) + AppGlobals.spaceSeparator
            + ResourceUtil.getResourceString(AppUtil.getAppContext(), R.string.SlovakiaHeritageKitharaTheme) 
            + ResourceUtil.getResourceString(AppUtil.getAppContext(), R.string.NeanderthalsThatTerminologyThird) +
            ResourceUtil.getResourceString(AppUtil.getAppContext(), R.string.MoysQuickerEvery) + AppGlobals.spaceSeparator + ServerStats.getInstance().getAverageSpeed(id) + AppGlobals.spaceSeparator + ResourceUtil.getResourceString
			(AppUtil.getAppContext(),R.string.ElementalPhilippPreludeCilappatikaram);


		holder.infoText.setText(txtTimes);

        ArrayList < Integer > socialFreq = AppUtil.getDisabledServers(context);

        // Clearing the tag first makes the toggle listener skip the programmatic setChecked;
        // restoring the id afterwards lets later user taps be saved.
        holder.defaultToggle.setTag(null);
        holder.defaultToggle.setChecked(!socialFreq.contains(id));

        holder.defaultToggle.setTag(id);

        final int dragState = holder.a();

        // Drag state flags: bit 31 = state updated, bit 1 = active item, bit 0 = dragging
        if ((dragState & 0x80000000) != 0) {
            // Backgrounds change only when the update bit is set; otherwise a recycled card keeps
            // its previous background. bgResId holds an ARGB color value.
            int bgResId;
            boolean isDragging = (dragState & 1) != 0;
            boolean isActive = (dragState & 2) != 0;

            // Active is tested before dragging, so an item with both bits set gets the alpha-50
            // color with red 200. The card's foreground state is also reset to empty.
            if (isActive) {
                bgResId = Color.argb(50, 200, 100, 100);
                holder.container.getForeground().setState(new int[]{});
            } else if (isDragging) {
                // An item that is dragging but not active gets the same alpha 50 with red 150.
                bgResId = Color.argb(50, 150, 100, 100);
            } else {
                    bgResId = AppUtil.resolveColors
                    (context, new int[] {R.attr.customAttrColorBackgrounds}, new int[] {R.color.cardview_light_background})[0];
            }
            holder.container.setBackgroundColor(bgResId);
        }	
    }
    @Override
    public long getItemId(int id) {
        // Returns the server id at this position, which serves as the stable id.
        return AppUtil.getServerOrder(context)[id];
    }
    @Override
    public int getItemCount() {
        // Re-reads the saved order on every call, so the count follows its current length.
        return AppUtil.getServerOrder(context).length;
    }
    @Override
    public void onItemDragStarted(int position){
        // Rebinds every row so the drag-state backgrounds are applied.
        notifyDataSetChanged();
    }
    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean pinned)
	{
        if (fromPosition == toPosition) {
            return;
        }

        // Moves the item by shifting the entries between the two positions one step toward
        // fromPosition. Example: [3,1,4,2] from 0 to 2 gives step 1, then [1,4,4,2], then 3 is
        // placed at index 2 for [1,4,3,2]. The pinned argument is not used.
        int[] arr =  AppUtil.getServerOrder(context);
        final int step = (fromPosition < toPosition) ? 1 : -1;
        final int firstValue = arr[fromPosition];
        for (int i = fromPosition; i != toPosition; i += step) {
            arr[i] = arr[i + step];
        }
        arr[toPosition] = firstValue;
        // Saving happens before notifyDataSetChanged so the rebinds read the new order.
        AppUtil.saveServerOrder(context, arr);
        notifyDataSetChanged();
    }
    @Override
    public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
        // Returning null places no range limit on where an item may be dropped.
        return null;
    }
    @Override
    public int getItemViewType(int position) {
        // A single view type for every row, so any holder can be recycled for any position.
        return 1;
    }
    @Override
    public boolean k(int position,int fromIdx) {
        return true;
    }
	@Override
	public void e(int toPosition,int fromIdx) {
	}
    /**
     * Finds its views by child index in the tree from onCreateViewHolder; if that order changes,
     * these casts throw ClassCastException.
     */
    public static class MyViewHolder extends AbstractDraggableItemViewHolder {
        public CardView container;
        public LinearLayout rowLayout;
        public TextView titleText;
        public TextView infoText;
        public ToggleButton defaultToggle;
		public AppCompatButton testButton;
        public View dragHandle;
        public LinearLayout dragHandleLayout;

        public MyViewHolder(View itemView) {
            super(itemView);
            container = (CardView) itemView;
            rowLayout = (LinearLayout)container.getChildAt(0);
            titleText = (TextView) ((LinearLayout) rowLayout.getChildAt(0)).getChildAt(0);
            titleText.setSingleLine(true);
            infoText = (TextView) ((LinearLayout) rowLayout.getChildAt(0)).getChildAt(1);
            defaultToggle = (ToggleButton) ((LinearLayout) rowLayout.getChildAt(1)).getChildAt(0);
			testButton = (AppCompatButton) ((LinearLayout) rowLayout.getChildAt(1)).getChildAt(1);
            dragHandle = ((LinearLayout) rowLayout.getChildAt(2)).getChildAt(0);
            // The parent of the handle view is the 30dp handle column, whose bounds
            // onCheckCanStartDrag tests.
            dragHandleLayout = (LinearLayout) dragHandle.getParent(); 
        }

    }



}
