package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries that the article search saves, and offers them as suggestions.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
	public SuggestionProvider() {
		setupSuggestions("com.apostle.joshua.selman.messages.suggestion.provider", DATABASE_MODE_QUERIES);
	}
}
