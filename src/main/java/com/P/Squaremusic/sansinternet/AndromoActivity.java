package com.P.Squaremusic.sansinternet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content and the action bar, with Up to the parent screen
 * that getParentClassNamesArray names, and tells the screen its toolbar colours once its
 * content exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent can be opened.
	 */
	public static class ActivityAccess {
		public ActivityAccess() {
		}

		/**
		 * True when the first parent the screen names is an activity of this app. The navigation
		 * style names how Up is drawn; the action bar draws it the same for every style.
		 */
		public boolean isParentReachable(final Activity activity, final String navigationStyle) {
			return (activity instanceof AndromoActivity) && (((AndromoActivity) activity).getParentClass() != null);
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * A colour of -1 means none.
	 */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	/**
	 * Sets the screen's content view; onCreate calls it first.
	 */
	protected abstract void setContentView();

	/**
	 * Called once the screen is shown, for content that may load late.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
		}
	}

	/**
	 * Runs after the subclass's onCreate, so the swatch reaches the views it inflated.
	 */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		}
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(final int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * The screen has inflated its items; the base adds none of its own.
	 */
	public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean hasOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up returns to the parent screen, or closes a detail screen.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			final Class<?> parent = getParentClass();
			if (!isDetailActivity() && (parent != null)) {
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private Class<?> getParentClass() {
		final String[] parents = getParentClassNamesArray();
		if ((parents == null) || (parents.length == 0)) {
			return null;
		}
		try {
			final Class<?> parent = Class.forName(parents[0]);
			return Activity.class.isAssignableFrom(parent) ? parent : null;
		} catch (final ClassNotFoundException e) {
			return null;
		}
	}
}
