/*
 * Hosts a ForumTopicFragment set up for search, with the toolbar title set to the query. It also
 * receives the fragment's topic-selection callback and opens the topic's URL.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.apostle.joshua.selman.messages.R;
import com.appyet.context.ApplicationContext;

import app.core.constant.types.DisplayMode;
import app.forum.browse.ForumTopicFragment;

/**
 * Lists the topics of the forum of ARG_MODULE_ID that match ARG_SEARCH_QUERY (ForumTopicFragment
 * in Search mode); a tapped topic opens its page.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_search);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
		getSupportActionBar().setTitle(query);
		// Only on a fresh start; after recreation the fragment manager restores the existing
		// fragment along with its arguments, so building it again is skipped.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			// The module id is passed through unchanged, and a missing extra gives 0.
			args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
			args.putString("ARG_SEARCH_QUERY", query);
			args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
			ForumTopicFragment fragment = new ForumTopicFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.forum_search_frame, fragment).commit();
		}
	}

	@Override
	public void onForumSelected(Long moduleId, String forumId, String topicId) {
		ApplicationContext app = (ApplicationContext) getApplicationContext();
		// The URL is built from the module id and forumState.selectedItem, and forumId and topicId
		// are not read. openUrl sends an ACTION_VIEW intent in a new task.
		app.openUrl(app.forumService.buildTopicUrl(moduleId, app.forumState.selectedItem));
	}
}
