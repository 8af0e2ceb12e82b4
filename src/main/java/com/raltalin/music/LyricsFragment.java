/*
 * Shows the lyrics of a song whose name comes from the fragment arguments. It inflates the layout,
 * starts a LyricsFinderTask, and lets the task's callbacks fill the two text views: first a
 * searching message, then either a no-lyrics message or the lyrics and title. When lyrics arrive,
 * the window is kept awake, and onDestroyView clears that flag again.
 */
package com.raltalin.music;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class LyricsFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lyrics_layout, container, false);
        // This stays null when the fragment has no arguments, and null is passed to the task as
        // is.
        String songName = null;
        if (getArguments() != null)
            songName = getArguments().getString(ResourceStrings.get(MusicApplication.getAppContext(), R.string.extra_song_name));

        TextView songLyricsView = view.findViewById(R.id.song_lyrics);
        TextView songTitleView = view.findViewById(R.id.song_title);


        new LyricsFinderTask(new LyricsFinderTask.LyricsFinderAsyncListener() {
            @Override
            public void onSearchStarted() {
                songLyricsView.setText(ResourceStrings.get(getContext(), R.string.searching_dots));
            }

            @Override
            public void onSearchFailed() {
                try {
                    // The callback can run after the fragment's view is gone, so any exception
                    // here is printed rather than rethrown.
                    songLyricsView.setText(ResourceStrings.get(getContext(), R.string.no_lyrics_found));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLyricsFound(String lyrics, String title) {
                try {
                    songLyricsView.setText(lyrics);
                    songTitleView.setText(title);
                    // The flag is set only if this inflated view is still the fragment's current
                    // view. This stops a callback for a destroyed view from keeping the screen on.
                    if (getActivity() != null && getView() == view)
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).execute(songName);
        view.setPadding(10, 10, 10, 20);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The flag is cleared before the view goes away, so the window does not stay awake once
        // the lyrics are no longer shown.
        if (getActivity() != null)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroyView();
    }

}
