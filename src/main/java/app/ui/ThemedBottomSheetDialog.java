package app.ui;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A bottom-sheet dialog in the given light or dark sheet theme (R.style.BottomSheetDialogLight or
 * R.style.BottomSheetDialogDark).
 */
public class ThemedBottomSheetDialog extends BottomSheetDialog {
	public ThemedBottomSheetDialog(Context context, int theme) {
		super(context, theme);
	}
}
