/*
 * Form for starting a conversation with recipients, subject and body. The click handler submits
 * only when at least one recipient name is present. send() passes the split names to the forum
 * service, together with the subject and body exactly as typed.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.apostle.joshua.selman.messages.R;

import app.core.service.ForumService;

/**
 * Starts a private conversation (recipients separated by commas, subject, body) in the forum
 * of ARG_MODULE_ID.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
	private EditText recipients;
	private EditText subject;
	private EditText body;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_new_conversation);
		recipients = findViewById(R.id.forum_recipients);
		subject = findViewById(R.id.forum_subject);
		body = findViewById(R.id.forum_body);
		findViewById(R.id.forum_submit).setOnClickListener(v -> {
			if (names().length == 0) {
				showMessage(getString(R.string.forum_recipient_required));
			} else {
				submit();
			}
		});
	}

	private String[] names() {
		String text = recipients.getText().toString().trim();
		// The text is trimmed first, then split on commas with any surrounding spaces, so " a , b
		// " gives ["a","b"]. A blank field gives an empty array rather than [""], and the click
		// check depends on that.
		return text.isEmpty() ? new String[0] : text.split("\\s*,\\s*");
	}

	@Override
	protected ForumService.ActionResult send() throws Exception {
		return app.forumService.newConversation(moduleId, names(), subject.getText().toString(),
				body.getText().toString());
	}
}
