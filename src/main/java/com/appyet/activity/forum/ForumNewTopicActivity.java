/*
 * Form for posting a new topic. The click handler rejects a blank or whitespace-only subject with
 * a message. Otherwise submit() runs send(), which passes the module id, the ARG_FORUM_ID extra
 * and the untrimmed subject and body.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.apostle.joshua.selman.messages.R;

import app.core.service.ForumService;

/**
 * Posts a new topic (subject and body) in the forum ARG_FORUM_ID of ARG_MODULE_ID.
 */
public class ForumNewTopicActivity extends ForumFormActivity {
	private EditText subject;
	private EditText body;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_new_topic);
		subject = findViewById(R.id.forum_subject);
		body = findViewById(R.id.forum_body);
		findViewById(R.id.forum_submit).setOnClickListener(v -> {
			if (subject.getText().toString().trim().isEmpty()) {
				showMessage(getString(R.string.forum_subject_required));
			} else {
				submit();
			}
		});
	}

	@Override
	protected ForumService.ActionResult send() throws Exception {
		// The forum id is read from the intent on every send, and it is null when the extra is
		// missing.
		return app.forumService.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"),
				subject.getText().toString(), body.getText().toString());
	}
}
