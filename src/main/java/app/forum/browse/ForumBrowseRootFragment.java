/*
 * Shows the forum browse list for one module by placing a ForumBrowseFragment inside this
 * fragment's child frame. onCreateView copies the ModuleId argument into moduleId.
 * onActivityCreated then posts a task that adds the child with that same ModuleId. While resumed,
 * the fragment installs a ForumBrowseCallback that holds the MainActivity and this fragment.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.apostle.joshua.selman.messages.R;
import com.appyet.activity.MainActivity;
import app.core.callback.ForumBrowseCallback;
import app.core.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
	public long moduleId;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			Handler handler = new Handler();
			// A zero delay still runs after this lifecycle call returns, so the task checks
			// isAdded because the fragment may have been detached by then.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (!isAdded()) {
						return;
					}
					// The tag lookup prevents a second list fragment from stacking up when the
					// child manager already holds one, for example one it restored itself.
					if (getChildFragmentManager().findFragmentByTag(
							"ForumBrowseFragment") == null) {
						Fragment listFragment = new ForumBrowseFragment();
						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						listFragment.setArguments(args);
						listFragment.setRetainInstance(true);

						FragmentTransaction ft = getChildFragmentManager().beginTransaction();
						ft.replace(R.id.forum_browse_root_frame, listFragment, "ForumBrowseFragment");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}
				}
			}, 0);

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The arguments bundle must be set or this throws; a missing key yields 0. This runs
		// before the task posted in onActivityCreated, which reads moduleId.
		moduleId = getArguments().getLong("ModuleId");

		return inflater.inflate(R.layout.forum_browse_root, container,
				false);
	}

	public void onResume() {
		super.onResume();
		try {
			setMenuVisibility(true);
			MainActivity activity = (MainActivity) getActivity();
			// The cast fails if the host is not a MainActivity; the exception is caught and
			// logged.
			activity.setCallback(new ForumBrowseCallback(activity, this));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
