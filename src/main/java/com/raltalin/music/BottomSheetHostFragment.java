/*
 * Shows a dialog fragment as a bottom sheet and fills it with a child LyricsFragment. The dialog's
 * window is resized to a width taken from a dimension resource. The view gets a background color
 * resolved from the theme. On first creation only, the child is added into content_frame with this
 * fragment's own arguments passed through unchanged.
 */
package com.raltalin.music;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Objects;

/**
 * Dialog fragment that shows its content in a bottom sheet and hosts a single LyricsFragment
 * inside R.id.content_frame.
 */
public class BottomSheetHostFragment extends AppCompatDialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new CustomWidthBottomSheetDialog(requireContext(), getTheme());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cloud_library_fragment, container, false);
        // The single theme attribute and its paired default are passed as one-element arrays, so
        // only index 0 of the result is read.
        view.setBackgroundColor(MusicApplication.GetColorsForTheme(
                view.getContext(),
                new int[]{R.attr.dlg_background_color},
                new int[]{android.R.color.white}
        )[0]);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only on first creation: after a configuration change the child fragment manager restores
        // the existing child, and adding another would stack a duplicate in content_frame.
        if (savedInstanceState == null) {
            Fragment fragment;
            try {
                FragmentFactory factory = new FragmentFactory();
                ClassLoader loader = Objects.requireNonNull(LyricsFragment.class.getClassLoader());
                fragment = factory.instantiate(loader, LyricsFragment.class.getName());
                fragment.setArguments(getArguments());
            } catch (Exception e) {
                e.printStackTrace();
                Context context = getActivity() == null ? MusicApplication.getAppContext() : getActivity();
                fragment = Fragment.instantiate(context, LyricsFragment.class.getName(), getArguments());
            }

            getChildFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment)
                    .commit();
        }
    }

    /**
     * Bottom sheet dialog whose window size is set after the base onCreate has run.
     */
    static class CustomWidthBottomSheetDialog extends BottomSheetDialog {
        CustomWidthBottomSheetDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            int width = getContext().getResources()
                    .getDimensionPixelSize(R.dimen.dlg_with_min_width);
            Window window = getWindow();
            if (window != null) {
                // A non-positive dimension falls back to full width; the height always fills the
                // parent.
                window.setLayout(width <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : width,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }
}
