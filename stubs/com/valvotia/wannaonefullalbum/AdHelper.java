package com.valvotia.wannaonefullalbum;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service (an external ad network, not rebuilt here). It shows no ad: the ad
 * container stays empty and hidden, so the screens run without one.
 */
public final class AdHelper {
	private AdHelper() {
	}

	/** Would load a banner into the container; the stand-in empties and hides it. */
	public static void loadInto(Activity activity, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	/** Would reload the ads when a screen comes back; the stand-in has none. */
	public static void reset() {
	}
}
