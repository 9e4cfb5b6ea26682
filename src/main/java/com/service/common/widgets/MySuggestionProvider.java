/*
 * Serves recent search queries as suggestions from a database kept by the Android base provider.
 */
package com.service.common.widgets;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
	
	public final static String AUTHORITY = "com.service.common.MySuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public MySuggestionProvider() {
	        // The authority and mode must match those used when saving queries with
	        // SearchRecentSuggestions.
	        setupSuggestions(AUTHORITY, MODE);
	    }
}
