package app.core.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Back inside a forum screen: goes up one forum level (the root fragment's back stack) before
 * the host leaves the forum.
 */
public class ForumBrowseCallback {
	private final Fragment root;

	public ForumBrowseCallback(MainActivity activity, Fragment root) {
		this.root = root;
	}

	/** True when Back went up a level. */
	public boolean onBackPressed() {
		if (!root.isAdded()) {
			return false;
		}
		FragmentManager fm = root.getChildFragmentManager();
		if (fm.getBackStackEntryCount() == 0) {
			return false;
		}
		fm.popBackStack();
		return true;
	}
}
