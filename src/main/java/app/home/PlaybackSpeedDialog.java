package app.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.apostle.joshua.selman.messages.R;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/**
 * The layout picker of an article list: lists the layouts the list can show (labels in
 * R.array.layout_entries, in the order of LAYOUTS), stores the choice for the module and hands it
 * to the listener.
 */
public class PlaybackSpeedDialog extends DialogFragment {
	/** The layout names applyLayout knows; CLASSIC stands for its default. */
	public static final String[] LAYOUTS = {"CLASSIC", "LIST", "LIST_RICH", "CARD_FLAT", "GRID",
			"GRID_COMPACT", "TILE", "CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3",
			"CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3"};

	public Long moduleId;
	public Module module;
	public LayoutListener listener;
	private DialogInterface.OnDismissListener dismissListener;

	public static PlaybackSpeedDialog newInstance() {
		return new PlaybackSpeedDialog();
	}

	public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int checked = module == null ? -1 : Arrays.asList(LAYOUTS).indexOf(module.getLayout());
		return new MaterialAlertDialogBuilder(requireActivity())
				.setSingleChoiceItems(R.array.layout_entries, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
						appContext.settings.setModuleLayout(moduleId, LAYOUTS[which]);
						listener.changeLayout(LAYOUTS[which]);
						dismiss();
					}
				}).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	public interface LayoutListener {
		void changeLayout(String layout);
	}
}
