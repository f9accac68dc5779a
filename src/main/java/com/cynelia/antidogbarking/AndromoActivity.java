package com.cynelia.antidogbarking;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It lays the content out and titles the screen before the subclass
 * looks its views up, tints the bar once the subclass has inflated it, and refreshes the ads
 * when the screen supports them.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * The ad decision, worked out once and then kept for every instance of a screen.
	 */
	static class AdState {
		boolean resolved;
		boolean enabled;
	}

	/**
	 * The names of the app's activities, relative to the package.
	 */
	public abstract String[] getActivityClasses();

	protected abstract String getActivityType();

	/**
	 * Read once in onCreate, after the layout is set.
	 */
	protected abstract String getActivityTitle();

	protected abstract boolean isAdSupported();

	/**
	 * Sets the content view. Called from onCreate before the subclass looks its views up.
	 */
	protected abstract void setContentLayout();

	/**
	 * Takes the bar's background colour and its text colour; -1 leaves either to the theme.
	 */
	protected abstract void applyToolbarColors(int backgroundColor, int textColor);

	/**
	 * The base screen shows no ads of its own; subclasses load theirs after calling this.
	 */
	public void refreshAds() {
	}

	/**
	 * Ends the subclass's onCreateOptionsMenu; true lets the menu show.
	 */
	protected boolean buildOptionsMenu(MenuInflater inflater, Menu menu) {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout comes first, so a subclass whose onCreate runs after super.onCreate can look
		// its views up.
		setContentLayout();
		setTitle(getActivityTitle());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after the subclass's onCreate, so the bar it inflated exists by now;
		// -1 leaves the text colour to the theme.
		applyToolbarColors(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		// Screens without ad support never call refreshAds.
		if (isAdSupported())
			refreshAds();
	}
}
