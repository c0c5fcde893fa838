/*
 * Applies the system-bar and display-cutout insets as view padding on top of a fixed baseline.
 */
package app.bridge;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsPadder implements View.OnApplyWindowInsetsListener {

	/**
	 * The baseline padding to which insets are added.
	 */
	public final Bounds padding;

	public WindowInsetsPadder(Bounds padding) {
		this.padding = padding;
	}

	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
		int typeMask =
				WindowInsets.Type.systemBars() |
						WindowInsets.Type.displayCutout();

		// For example, a baseline top of 16 and a top inset of 24 give a top padding of 40 on
		// every pass.
		Insets inset = insets.getInsets(typeMask);

		int left = inset.left;
		int top = inset.top;
		int right = inset.right;
		int bottom = inset.bottom;

		if(padding == null) {
			// A null baseline makes every insets dispatch throw.
			throw new IllegalArgumentException("baseline padding is required");
		} else {
			// Insets are added to a fixed baseline, so repeated inset passes never accumulate.
			// Negative insets count as zero.
			view.setPadding(
					padding.left   + Math.max(left,   0),
					padding.top    + Math.max(top,    0),
					padding.right  + Math.max(right,  0),
					padding.bottom + Math.max(bottom, 0)
			);
		}

		// The insets are returned unconsumed, so child views still receive them.
		return insets;
	}
}
