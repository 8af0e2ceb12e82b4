/*
 * Holds the views of one card in the downloads list and makes the card its own click and
 * long-click handler. Each view is found by its position in the card's view tree, not by id. The
 * click handler takes no action, and the long-click handler returns false, so a long press is not
 * consumed.
 */
package com.raltalin.music;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

public class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    CardView cardView;
    ProgressBar progressBar;
    AppCompatButton button, buttonQueued, buttonDone;
    LinearLayout linearLayout;
    int pos = -1;
    TextView textView;
    View viewAnchor;
    Drawable progressbarDrawable;

    DownloadViewHolder(View itemView) {
        super(itemView);
        cardView = (CardView) itemView;
        // The card's first child must be a ViewGroup whose children 0, 1 and 2 are the progress
        // bar, the row layout and the anchor view. Reordering the layout turns these casts into a
        // ClassCastException.
        progressBar = (ProgressBar) ((ViewGroup) cardView.getChildAt(0)).getChildAt(0);
        linearLayout = (LinearLayout) ((ViewGroup) cardView.getChildAt(0)).getChildAt(1);

        viewAnchor = ((ViewGroup) cardView.getChildAt(0)).getChildAt(2);
        // Inside the row, child 0 is the text and children 1 to 3 are the three buttons, in this
        // order.
        textView = (TextView) linearLayout.getChildAt(0);
        button = (AppCompatButton) linearLayout.getChildAt(1);
        buttonQueued = (AppCompatButton) linearLayout.getChildAt(2);
        buttonDone = (AppCompatButton) linearLayout.getChildAt(3);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (!(v instanceof ProgressBar)) {
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}
