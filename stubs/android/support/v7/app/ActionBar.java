// A small replacement of the support library's ActionBar members this app calls.
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	/** Sets the title from a string resource. */
	public void setTitle(int resId) {
		bar.setTitle(resId);
	}

	/** Shows the bar. */
	public void show() {
		bar.show();
	}
}
