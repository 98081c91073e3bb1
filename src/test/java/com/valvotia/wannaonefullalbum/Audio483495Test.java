/*
 * Robolectric tests for the Audio483495 screen. Before each test, setUp opens it from the launcher
 * and calls idleFor(100), and the tests then drive it through the ScreenTestSupport helpers. They
 * cover the initial list and controls, playback with the time display, the foreground
 * notification's intent, modes kept on recreation, sharing, tag and stream-stats info, a failed
 * lookup, setting sounds through the permission steps, refresh with its action view, rotation and
 * up navigation.
 */
package com.valvotia.wannaonefullalbum;

import static com.valvotia.wannaonefullalbum.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The fifth album screen, opened from the launcher and used as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio483495Test {
	private ActivityController<Audio483495> controller;
	private Audio483495 screen;

	@Before
	public void setUp() {
		ScreenTestSupport.setUp();
		controller = openFromLauncher(Audio483495.class);
		screen = controller.get();
		idleFor(100);
	}

	/**
	 * Reads the menu from the Toolbar with id action_bar, so checked and expanded states are seen
	 * on the same menu the screen uses.
	 */
	private Menu toolbarMenu() {
		return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
	}

	@Test
	public void listShowsTheAlbumAndControls() {
		assertEquals("Album 5", screen.getTitle().toString());
		String[] titles = {"Track one", "Track two", "Track three", "Album radio"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
		}
		// Before anything is played, the title reads No track and the play button is shown.
		assertEquals("No track", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void tapPlaysTrackWithPauseResumeSkipSeekAndStop() throws Exception {
		play(screen, 1);
		assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
		assertEquals("Track two", text(screen, R.id.track_title));
		int total = assetDuration("Audio483495/playlist_915073_495624_483495/track2.mp3");
		assertEquals(TimeFormatter.format(total), text(screen, R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(total, seekBar.getMax());
		// 1100 ms of play shows 0:01.
		idleFor(1100);
		assertEquals("0:01", text(screen, R.id.time_current));

		// paused, the time blinks; playing again, it stays
		click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
		View time = screen.findViewById(R.id.time_current);
		assertBlinks(time);
		click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
		// Checks at two points 500 ms apart show that the time stays visible instead of toggling.
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		click(screen, R.id.next);
		assertEquals("Track three", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Track two", text(screen, R.id.track_title));

		idleFor(100);
		// A seek to 1500 ms shows 0:01 at once, as the half second is dropped; the player position
		// is only 1500 after pump.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		assertEquals("0:01", text(screen, R.id.time_current));
		pump();
		assertEquals(1500, player().getPosition());

		menu(screen, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void theNotificationOpensThisScreen() {
		play(screen, 0);
		// The foreground notification's content intent is unwrapped to the saved Intent, which
		// must target this screen's class.
		Intent open = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio483495.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenuAreKeptOnRecreate() {
		click(screen, R.id.indicator_shuffle);
		assertToast(screen, R.string.audio_shuffle_is_on);
		click(screen, R.id.indicator_repeat);
		assertToast(screen, R.string.repeating_current_song);
		menu(screen, R.id.repeat_mode_all);
		// Shuffle is turned off and then on again, leaving it on for the checks after recreation.
		menu(screen, R.id.shuffle_mode_off);
		menu(screen, R.id.shuffle_mode_on);
		screen = recreate(controller);
		Menu menu = toolbarMenu();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// Playing after recreation shows that the service itself applies the kept shuffle order
		// and repeat mode, not just the menu checks.
		play(screen, 0);
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, player().getPlaylist().order);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
	}

	@Test
	public void shareFromMenuAndContextMenu() {
		play(screen, 0);
		menu(screen, R.id.share);
		assertEquals("Listening to Track one", sharedText(screen));
		chooseContextItem(row(screen, 2), "Share");
		// Reads the next started activity's text extra directly rather than using sharedText.
		assertEquals("Listening to Track three", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackTellsThatNoneIsPlaying() {
		menu(screen, R.id.goto_current_track);
		assertToast(screen, R.string.no_current_track);
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() {
		chooseContextItem(row(screen, 0), "Track info");
		assertEquals("Placeholder Artist", dialogText(R.id.artist_text));
		assertEquals("Placeholder Album 495", dialogText(R.id.album_text));
		assertEquals("2018", dialogText(R.id.year_text));
		assertEquals("Track 1 of the album", dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsListenerStats() throws Exception {
		try (LocalServer server = new LocalServer()) {
			// Here 5 is the listener count, 3 the unique listeners, and 128 the bitrate shown as
			// 128 kbps.
			server.serve("/7.html", "<html><body>5,1,12,100,3,128,Album radio</body></html>");
			item(screen, 3).url = server.url("/;stream.mp3");
			chooseContextItem(row(screen, 3), "Track info");
		}
		// The dialog is read after the server has closed, so the stats must already be in the
		// dialog's views.
		String stats = dialogText(R.id.shoutcast_text);
		assertTrue(stats, stats.contains("Station is online"));
		assertTrue(stats, stats.contains("Listeners: 5 (3 unique)"));
		assertTrue(stats, stats.contains("Bitrate: 128 kbps"));
		assertTrue(dialogText(R.id.title_text).endsWith("Album radio"));
	}

	@Test
	public void lookupWithoutTrackClosesProgressWithErrorToast() {
		// showDialog(3) is called with no track chosen through the context menu; the progress
		// dialog shows until pump, after which the error toast appears and the dialog closes.
		screen.showDialog(3);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		pump();
		assertToast(screen, R.string.unable_to_get_track_info);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void setsSoundsThroughThePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(screen, false);
		chooseContextItem(row(screen, 0), "Set as notification sound");
		// the app must first be allowed to change the system settings
		clickDialogOk();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		allowWriteSettings(screen, true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// then to write the shared storage
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The request code is taken from the recorded request, not from a fixed value.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		pump();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		// with both granted, the other sounds are set at once
		chooseContextItem(row(screen, 1), "Set as ringtone");
		chooseContextItem(row(screen, 2), "Set as alarm sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void refreshExpandsTheListAgain() {
		// The adapter is captured before refresh, and the same instance still reports four rows
		// afterwards.
		RecyclerView.Adapter<?> adapter = recycler(screen).getAdapter();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While refreshing, the refresh item's action view is expanded; after pump, the playlist
		// status is SAVED and the view is collapsed.
		assertTrue(toolbarMenu().findItem(R.id.refresh).isActionViewExpanded());
		pump();
		assertEquals(PlaylistStatus.SAVED, Audio483495_PlaylistManager.getStatus(screen));
		assertTrue(!toolbarMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(4, adapter.getItemCount());
	}

	@Test
	public void rotationKeepsTheOpenInfoDialogAndListPosition() {
		chooseContextItem(row(screen, 1), "Track info");
		// row(screen, 3) is called only for its effect on the list; the return value is not used,
		// and first > 0 is asserted after it.
		row(screen, 3);
		int first = ((LinearLayoutManager) recycler(screen).getLayoutManager())
				.findFirstCompletelyVisibleItemPosition();
		assertTrue(first > 0);
		screen = recreate(controller);
		// idleFor(50) runs after recreation, before the restored dialog and list position are
		// checked.
		idleFor(50);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Track two", dialogText(R.id.title_text));
		assertEquals("Placeholder Artist", dialogText(R.id.artist_text));
		assertEquals(first, ((LinearLayoutManager) recycler(screen).getLayoutManager())
				.findFirstCompletelyVisibleItemPosition());
	}

	@Test
	public void upGoesBackToTheLauncher() {
		// Up navigation must start MainActivity.
		menu(screen, android.R.id.home);
		assertEquals(MainActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
