/*
 * Robolectric tests that open Audio483051 through openFromLauncher and drive it with the shared
 * ScreenTestSupport helpers, such as row, click, menu, chooseContextItem and pump. Before each
 * test, setUp resets the shared support state and starts a LocalServer as the HTTP proxy. Each
 * test then serves whatever pages it needs and calls open(). After each test, tearDown takes the
 * screen down through pause, stop and destroy before closing the server. The tests cover playback
 * controls, shuffle and repeat modes, sharing, tag and stream-stats info dialogs, the two-step
 * permission flow for setting ringtones, playlist refresh, rotation and up navigation.
 */
package com.valvotia.wannaonefullalbum;

import static com.valvotia.wannaonefullalbum.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The jobs of the album screen Audio483051, opened from the launcher as a user opens it. Its
 * arrays name a live stream and a remote playlist at localhost:8000; the JVM's proxy setting points
 * them at the test's local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio483051Test {
	/**
	 * Created fresh for every test and closed in tearDown, so routes served by one test are never
	 * seen by the next.
	 */
	private LocalServer server;
	/**
	 * Stays null if a test fails before open() runs, which is why tearDown checks it before
	 * driving the lifecycle down.
	 */
	private ActivityController<Audio483051> controller;
	private Audio483051 activity;

	@Before
	public void setUp() throws Exception {
		ScreenTestSupport.setUp();
		server = new LocalServer().asHttpProxy();
	}

	/**
	 * Runs after every test, including failed ones; the activity is destroyed before the server
	 * closes.
	 */
	@After
	public void tearDown() {
		if (controller != null) {
			// Calls follow the Android lifecycle order; destroy alone would skip the pause and
			// stop callbacks.
			controller.pause().stop().destroy();
		}
		server.close();
	}

	/**
	 * Called inside each test rather than in setUp, so a test can register routes such as /7.html
	 * before the screen loads its lists.
	 */
	private void open() {
		controller = openFromLauncher(Audio483051.class);
		activity = controller.get();
	}

	/** Picks a context menu entry; the services it starts are left queued, so the test sees them. */
	private static void chooseContextItemUnpumped(View row, String title) {
		// The long click opens the context menu; idling the main looper runs the posted work so
		// that the menu dialog exists before getLatestDialog reads it.
		row.performLongClick();
		ShadowLooper.idleMainLooper();
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Entries are matched by the String.valueOf of each list item, and the first equal title
		// is clicked; the looper is not idled afterwards.
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (title.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		// Reached only when no entry's text equals title, so a renamed entry fails here instead of
		// doing nothing.
		throw new AssertionError("no context menu entry " + title);
	}

	@Test
	public void tapPlaysTrackThenPauseResumeSkipSeekAndMenuStop() throws Exception {
		open();
		assertEquals(4, recycler(activity).getAdapter().getItemCount());
		assertEquals("First light", ((TextView) row(activity, 0).findViewById(R.id.row_title)).getText().toString());

		row(activity, 0).performClick();
		idleFor(300);
		// The expected total is read from the asset itself, so the assertions follow the file
		// rather than a fixed number.
		int total = assetDuration("Audio483051/playlist_915073_495624_483051/track1.mp3");
		assertEquals("First light", text(activity, R.id.track_title));
		assertEquals(TimeFormatter.format(total), text(activity, R.id.time_total));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(total, seekBar.getMax());
		// The tapped row is marked activated while its track is current.
		assertTrue(row(activity, 0).isActivated());

		click(activity, R.id.pause);
		View time = activity.findViewById(R.id.time_current);
		assertBlinks(time);
		click(activity, R.id.play);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		click(activity, R.id.next);
		assertEquals("Crossing", text(activity, R.id.track_title));
		click(activity, R.id.prev);
		assertEquals("First light", text(activity, R.id.track_title));

		idleFor(100);
		// Calls the listener directly with fromUser true, as a drag to 400 would; pump then lets
		// the seek reach the player.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
		pump();
		assertEquals(400, player().getPosition());

		// Stop resets the controls: the play button shows again and the current time reads 0:00.
		menu(activity, R.id.stop);
		assertTrue(player().isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(activity, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenuAreKeptWhenRecreated() {
		open();
		click(activity, R.id.indicator_shuffle);
		assertToast(activity, R.string.audio_shuffle_is_on);
		click(activity, R.id.indicator_repeat);
		assertToast(activity, R.string.repeating_current_song);
		menu(activity, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

		activity = recreate(controller);
		// The PopupMenu only supplies an empty Menu to inflate into; onPrepareOptionsMenu then
		// sets the checked items from the state kept across recreation.
		Menu menu = new PopupMenu(activity, recycler(activity)).getMenu();
		activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

		menu(activity, R.id.shuffle_mode_off);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareByMenuAndContextMenuAndGotoCurrentTrack() {
		open();
		play(activity, 0);
		menu(activity, R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "First light"), sharedText(activity));

		chooseContextItem(row(activity, 1), "Share");
		assertEquals(activity.getString(R.string.listening_to, "Crossing"), sharedText(activity));

		menu(activity, R.id.goto_current_track);
		assertToast(activity, R.string.no_current_track);
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAsset() {
		open();
		chooseContextItem(row(activity, 1), "Track info");
		assertEquals("Crossing", dialogText(R.id.title_text));
		assertEquals("Placeholder Artist", dialogText(R.id.artist_text));
		assertEquals("Placeholder Album 3", dialogText(R.id.album_text));
		assertEquals("2017", dialogText(R.id.year_text));
	}

	@Test
	public void trackInfoShowsTheListenerStatsOfTheLiveStream() {
		// The stats fields map as the assertions show: the first field, 5, is Listeners, the
		// third, 9, is Peak listeners, the fifth, 3, is unique listeners, and the last is the song
		// title.
		server.serve("/7.html", "<html><body>5,1,9,100,3,128,Morning show</body></html>");
		open();
		chooseContextItem(row(activity, 3), "Track info");
		// The title text joins the station name and the stream title with a blank line between
		// them.
		assertEquals("Album radio" + System.lineSeparator() + System.lineSeparator() + "Morning show",
				dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith("Station is online" + System.lineSeparator()
				+ "Listeners: 5 (3 unique)" + System.lineSeparator() + "Peak listeners: 9"));
	}

	@Test
	public void aStatsPageWithoutStatsClosesTheProgressWithTheErrorToastAndIsNotFetchedAgain() {
		// An empty stats page makes the lookup fail.
		server.serve("/7.html", "");
		open();
		chooseContextItem(row(activity, 3), "Track info");
		assertToast(activity, R.string.unable_to_get_track_info);
		// The progress dialog is still the latest dialog but has been closed, so no spinner is
		// left over.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The second request shows only the station name as the title, and the stats view is gone.
		chooseContextItem(row(activity, 3), "Track info");
		assertEquals("Album radio", dialogText(R.id.title_text));
		assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setAsRingtoneThroughThePermissionStepsThenAsAlarm() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Write-settings access starts out denied, and the storage permission is set to want a
		// rationale, so both steps are shown before anything is set.
		allowWriteSettings(app, false);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		open();

		chooseContextItem(row(activity, 0), "Set as ringtone");
		// OK on the first explanation dialog opens the system write-settings screen for a result.
		clickDialogOk();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		allowWriteSettings(app, true);
		// Returning RESULT_OK after granting access moves the flow on to the storage permission's
		// rationale dialog.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

		clickDialogOk();
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A result of 0 is PERMISSION_GRANTED, so the pending ringtone is set for row 0.
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
		assertSetRingtone(app, "First light", RingtoneManager.TYPE_RINGTONE);

		// Both permissions are held now, so no dialogs appear; the unpumped pick leaves the
		// service intent queued for assertSetRingtone.
		chooseContextItemUnpumped(row(activity, 2), "Set as alarm sound");
		assertSetRingtone(app, "Last light", RingtoneManager.TYPE_ALARM);
	}

	private static void assertSetRingtone(android.app.Application app, String title, int type) {
		// Reads the next service start recorded by the application shadow; an extra default of -1
		// makes a missing type fail the comparison.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals(title, ((AudioItem) intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
		assertEquals(type, intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
	}

	@Test
	public void refreshExpandsTheRemotePlaylistAndStopsTheSpinner() {
		open();
		assertEquals(4, recycler(activity).getAdapter().getItemCount());
		// The playlist is served only after open(), so the first load had four rows; refresh
		// fetches it again and adds Bonus as the fifth.
		server.serve("/album.m3u", "#EXTM3U\n#EXTINF:95,Bonus\nbonus.mp3\n");

		shadowOf(activity).clickMenuItem(R.id.refresh);
		// Right after the click and before pump, a spinner is shown; once pump has run, no visible
		// spinner is left.
		assertEquals(View.VISIBLE, findProgressBar(activity.getWindow().getDecorView()).getVisibility());
		pump();
		assertNull(findProgressBar(activity.getWindow().getDecorView()));
		assertEquals(5, recycler(activity).getAdapter().getItemCount());
		assertEquals("Bonus", ((TextView) row(activity, 4).findViewById(R.id.row_title)).getText().toString());
	}

	/**
	 * Depth-first search for the first shown ProgressBar; returns null if none is found. SeekBar
	 * is excluded because it extends ProgressBar, so the player's seekbar would otherwise match.
	 * isShown requires the view and all its ancestors to be visible.
	 */
	private static ProgressBar findProgressBar(View view) {
		if (view instanceof ProgressBar && !(view instanceof SeekBar) && view.isShown()) {
			return (ProgressBar) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ProgressBar found = findProgressBar(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void rotationKeepsTheOpenInfoDialogAndTheListPosition() {
		// Twelve extra entries make the list longer than the screen, so scrolling to position 10
		// really moves it; firstVisible > 0 proves that.
		StringBuilder m3u = new StringBuilder("#EXTM3U\n");
		for (int i = 1; i <= 12; i++) {
			m3u.append("#EXTINF:60,Extra ").append(i).append("\nextra").append(i).append(".mp3\n");
		}
		server.serve("/album.m3u", m3u.toString());
		open();
		recycler(activity).scrollToPosition(10);
		pump();
		int firstVisible = ((LinearLayoutManager) recycler(activity).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(firstVisible > 0);
		chooseContextItem(row(activity, firstVisible), "Track info");
		String title = dialogText(R.id.title_text);

		// After recreation, the same info dialog must still be showing with the same title, and
		// the first fully visible row must be restored.
		activity = recreate(controller);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, dialogText(R.id.title_text));
		assertEquals(firstVisible, ((LinearLayoutManager) recycler(activity).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}

	@Test
	public void upGoesBackToTheLauncher() {
		open();
		// Up starts MainActivity and finishes this screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
