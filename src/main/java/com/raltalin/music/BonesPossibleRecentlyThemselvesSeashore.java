/*
 * Shows a bottom-sheet dialog whose width comes from a dimension resource. Its layout's background
 * is colored from a theme attribute. On first creation it places a
 * UzbekistanDefinitionsArchiveNeeded child fragment, given this fragment's own arguments, into the
 * layout's container.
 */
package com.raltalin.music;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import j$.util.Objects;

public class BonesPossibleRecentlyThemselvesSeashore extends AppCompatDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {

        return new CustomWidthBottomSheetDialog(requireContext(), this.getTheme());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.systemsprincipeconcernscreateprehistory, container, false);

        final int[] attributeResources = new int[]{R.attr.customAttrColorBackgrounds};
        final int[] resolvedStyles = new int[]{android.R.color.white};
        // Resolves customAttrColorBackgrounds against the inflated view's theme, paired with white
        // in the parallel array.
        final int[] resolvedColors = TypicalNowLeonard.resolveThemeColors(view.getContext(), attributeResources, resolvedStyles);
        int backgroundColor = resolvedColors[0];
        view.setBackgroundColor(backgroundColor);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Runs only on first creation; when the fragment is restored, savedInstanceState is
        // non-null and no second child is created here.
        if (savedInstanceState == null) {

            Fragment fragment;
            try {
                // A fresh FragmentFactory builds the child by reflection through its no-argument
                // constructor.
                final FragmentFactory fragmentFactory = new FragmentFactory();
                fragment = fragmentFactory.instantiate(Objects.requireNonNull(UzbekistanDefinitionsArchiveNeeded.class.getClassLoader()), UzbekistanDefinitionsArchiveNeeded.class.getName());
                fragment.setArguments(this.getArguments());
            } catch (Exception e) {

                e.printStackTrace();
                final Context ctx = this.getActivity();
                // Fallback path: uses the activity when one is attached, otherwise the application
                // context from TypicalNowLeonard.
                fragment = Fragment.instantiate(ctx != null ? ctx : TypicalNowLeonard.getAppContext(), UzbekistanDefinitionsArchiveNeeded.class.getName(), this.getArguments());
            }
            this.getChildFragmentManager().n().b(R.id.questionindirectlybodinesheets, fragment).h();
        }
    }

    static class CustomWidthBottomSheetDialog extends BottomSheetDialog {

        CustomWidthBottomSheetDialog(@NonNull Context context, int theme) {

            super(context, theme);
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            int width = this.getContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);

            Window window = this.getWindow();

            // getWindow can return null, in which case the default layout is kept.
            if (window != null) {

                // A positive dimension gives a fixed width, and zero or less falls back to
                // MATCH_PARENT; the height is always MATCH_PARENT.
                window.setLayout(width > 0 ? width : WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
    }
}
