/*
 * Hides the system bars each time the activity's window gains focus, applying the flags to a view
 * the subclass stores through setFullScreenView; the subclass must set it before the window first
 * gains focus.
 */
package net.solmetec.colorfulreaction.helper.activity;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public abstract class ImmersiveActivity extends Activity
{
	/**
	 * Lacks the navigation-hiding flags, so the navigation bar stays shown on devices older than
	 * KitKat.
	 */
	public static final int SystemUiVisibilityBaseFlag = View.SYSTEM_UI_FLAG_FULLSCREEN |
														 View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
														 View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
														 View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	public static final int SystemUiVisibilityFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
													 View.SYSTEM_UI_FLAG_FULLSCREEN |
													 View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
													 View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
													 View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
													 View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private View fullScreenView;

	protected View getFullScreenView()
	{
		return fullScreenView;
	}

	protected void setFullScreenView(View fullScreenView)
	{
		this.fullScreenView = fullScreenView;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Reapplied on every focus gain, since while focus is away, such as behind a dialog, bar
		// visibility can be reset.
		if (hasFocus) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				getFullScreenView().setSystemUiVisibility(SystemUiVisibilityBaseFlag);

			} else {
				getFullScreenView().setSystemUiVisibility(SystemUiVisibilityFlag);
			}
		}
	}
}
