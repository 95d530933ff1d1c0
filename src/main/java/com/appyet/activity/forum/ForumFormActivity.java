/*
 * Shared base of the forum forms. onCreate stores the application and the module id, so a subclass
 * must call super first and set up its views afterwards. The subclass wires its button to
 * submit(), which calls the subclass's send() and turns the returned ActionResult into either
 * closing the screen or showing a toast.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.apostle.joshua.selman.messages.R;
import com.appyet.context.ApplicationContext;

import app.core.common.BackgroundTask;
import app.core.service.ForumService;
import app.core.util.ErrorLogger;

/**
 * A forum form (sign-in, new topic, new conversation): sends in the background; success closes
 * it with result 1, a refusal shows the server's message and keeps the form.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
	protected ApplicationContext app;
	protected long moduleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (ApplicationContext) getApplicationContext();
		// A missing ARG_MODULE_ID extra gives 0.
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
	}

	protected abstract ForumService.ActionResult send() throws Exception;

	protected void submit() {
		new BackgroundTask<Void, Void, ForumService.ActionResult>() {
			@Override
			protected ForumService.ActionResult doInBackground(Void... params) {
				try {
					// Any exception from send() is logged and replaced by null, so the form stays
					// open and shows the standard error message.
					return send();
				} catch (Exception ex) {
					ErrorLogger.log(ex);
					return null;
				}
			}

			@Override
			protected void onPostExecute(ForumService.ActionResult result) {
				if (result != null && result.success) {
					setResult(1);
					finish();
				} else {
					// A refusal whose message is null or empty also falls back to
					// standard_error_message.
					showMessage(result != null && !TextUtils.isEmpty(result.message) ? result.message
							: getString(R.string.standard_error_message));
				}
			}
		}.execute();
	}

	protected void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
