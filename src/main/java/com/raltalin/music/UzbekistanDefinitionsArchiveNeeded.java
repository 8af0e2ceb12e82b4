/*
 * Shows a song name and its lyrics in a fragment, loaded through CentaurIndiaIdentification for
 * the value stored in the fragment arguments. onCreateView inflates the layout and wires a
 * listener that fills the two text views. Once lyrics arrive, that listener keeps the screen on,
 * and onDestroyView clears the flag again.
 */
package com.raltalin.music;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class UzbekistanDefinitionsArchiveNeeded extends Fragment {



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.laoindonesiapedalsreplace, container, false);
        // Stays null when the fragment has no arguments, and is passed as is to findLyrics.
        String nowplaying = null;
        if (getArguments() != null) {
            nowplaying = getArguments().getString(HiphopAlfarabiMusica.getResourceString(TypicalNowLeonard.getAppContext(), R.string.CymbalsDemandUkraine));
        }
        TextView tracknamefrag = rootView.findViewById(R.id.grammarinteractivedominatedspainmany);
        TextView textcontent = rootView.findViewById(R.id.engineeringkurdishrebeatboydmichal);

        // The callbacks capture the two views found just above, so they write into this inflated
        // layout whenever they run.
        CentaurIndiaIdentification lastfmdata = new CentaurIndiaIdentification(new CentaurIndiaIdentification.LyricsFinderAsyncListener() {
            @Override
            public void onLyricsLoaded(String lyricstext, String songname) {
                try {
                    tracknamefrag.setText(songname);
                    textcontent.setText(lyricstext);
                    // getActivity() is null while the fragment is detached, so the screen flag is
                    // only added while attached, and the try block swallows errors from updating
                    // the views.
                    if(getActivity() != null){
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadStarted() {
                tracknamefrag.setText(HiphopAlfarabiMusica.getResourceString(getContext(), R.string.YaleFivePlay));
            }

            @Override
            public void onLoadFailed() {
                try {
                    tracknamefrag.setText(HiphopAlfarabiMusica.getResourceString(getContext(), R.string.CareersDoneMoodDenCompetitions));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        lastfmdata.findLyrics(nowplaying, getActivity());
        rootView.setPadding(10,10,10,20);
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Clears the keep-screen-on flag added when lyrics loaded, before the view is torn down.
        if(getActivity() != null){
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onDestroyView();
    }


}
