package app.forum.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.apostle.joshua.selman.messages.R;
import com.appyet.activity.MainActivity;

import app.core.callback.ForumBrowseCallback;
import app.core.constant.types.DisplayMode;

/**
 * Hosts a topic list that the navigation opens (Subscribed, Unread, Participated, Timeline,
 * StartedBy, RepliedBy; the signed-in user's). The list's forum rows open their topics or
 * sub-forums in this fragment's frames, and Back goes up those levels first.
 */
public class ForumTopicRootFragment extends Fragment {

	public static ForumTopicRootFragment newInstance(long moduleId, DisplayMode mode) {
		Bundle args = new Bundle();
		args.putLong("ARG_MODULE_ID", moduleId);
		args.putSerializable("ARG_DISPLAY_MODE", mode);
		ForumTopicRootFragment root = new ForumTopicRootFragment();
		root.setArguments(args);
		return root;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_topic_root, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
			Fragment list = new ForumTopicFragment();
			list.setArguments(getArguments());
			getChildFragmentManager().beginTransaction()
					.replace(R.id.forum_topic_root_frame, list, "ForumTopicFragment").commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) getActivity();
		activity.setCallback(new ForumBrowseCallback(activity, this));
	}
}
