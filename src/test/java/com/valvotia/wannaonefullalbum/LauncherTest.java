/*
 * Tests the launcher's list of screens together with several of the app's view helpers and its
 * image loader setup. One test checks that the list shows each screen's title and opens that
 * screen when tapped. Another measures AspectRatioImageView against an ancestor with the given id,
 * and then without one. The last two check that DetachingRecyclerView gives up its adapter when
 * detached, and that the Glide configuration decodes bitmaps as ARGB_8888.
 */
package com.valvotia.wannaonefullalbum;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void listsTheScreensAndOpensTheOneTapped() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcher.findViewById(android.R.id.list);
		// The shadow list builds its rows from the adapter, so the children below exist without a
		// layout pass.
		shadowOf(list).populateItems();
		assertEquals(MainActivity.SCREENS.length, list.getChildCount());
		for (int i = 0; i < MainActivity.SCREENS.length; i++) {
			assertEquals(launcher.getString(MainActivity.TITLES[i]), ((TextView) list.getChildAt(i)).getText().toString());
			// Tapping a row starts an activity; the shadow records it, and the next line takes it
			// from that record.
			shadowOf(list).performItemClick(i);
			Intent started = shadowOf(launcher).getNextStartedActivity();
			// Rows and screens line up by index: row i starts SCREENS[i].
			assertEquals(MainActivity.SCREENS[i].getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void aspectRatioImageViewFitsWidthCappedByAncestor() {
		// The view fits its width, capped at half the width of the nearest ancestor whose id is
		// android.R.id.content.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitTo, "width")
				.addAttribute(R.attr.relativeTo, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
				Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
		// The height is left unconstrained, so the view's measurement decides it.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), unspecified);
		// No ancestor: the height follows the full width, 600 * 200 / 300.
		assertEquals(400, view.getMeasuredHeight());

		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(600, 600));
		// The view is inside an ancestor with the content id and a width of 600, so the cap
		// applies.
		ancestor.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), unspecified);
		// Capped to half of the ancestor's 600: 300 * 200 / 300.
		assertEquals(200, view.getMeasuredHeight());

		// In a window with no such ancestor the search ends at the window's root: the full width again.
		ancestor.removeView(view);
		// A window created by an activity is used here so the view has a root with no matching
		// ancestor.
		Robolectric.buildActivity(MainActivity.class).setup().get().getWindowManager()
				.addView(view, new WindowManager.LayoutParams());
		view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), unspecified);
		assertEquals(400, view.getMeasuredHeight());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The recycler is created with an activity context so it can be set as that activity's
		// content.
		DetachingRecyclerView recycler = new DetachingRecyclerView(controller.get());
		recycler.setLayoutManager(new LinearLayoutManager(controller.get()));
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 1;
			}
		});
		// Setting the recycler as content attaches it; replacing the content with a plain View
		// detaches it.
		controller.get().setContentView(recycler);
		controller.get().setContentView(new View(controller.get()));
		// After being detached, the recycler no longer has an adapter.
		assertNull(recycler.getAdapter());
	}

	@Test
	public void glideFromTheManifestDecodesArgb8888() throws Exception {
		// Glide.get builds the app-wide instance from the configuration; decodeFormat is private,
		// so reflection reads it.
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
	}
}
