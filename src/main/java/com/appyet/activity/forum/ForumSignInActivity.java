/*
 * Sign-in form whose button submits at once, with no local check of the fields. send() passes both
 * texts untrimmed, so empty fields go out as empty strings. On success the base class closes the
 * screen.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.apostle.joshua.selman.messages.R;

import app.core.service.ForumService;

/**
 * Signs in at the forum of ARG_MODULE_ID with a username and password.
 */
public class ForumSignInActivity extends ForumFormActivity {
	private EditText userName;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_sign_in);
		userName = findViewById(R.id.forum_user_name);
		password = findViewById(R.id.forum_password);
		findViewById(R.id.forum_submit).setOnClickListener(v -> submit());
	}

	@Override
	protected ForumService.ActionResult send() throws Exception {
		return app.forumService.signIn(moduleId, userName.getText().toString(), password.getText().toString());
	}
}
