/*
 * Robolectric tests for the Audio483218 screen, which @Before opens from the launcher before every
 * test, so each test starts on a ready screen. No server runs by default. The live stream test
 * starts its own LocalServer and points row 3's item url at it, then switches that url to an
 * unreachable address, and row 0's to a missing file, to cover the two failure toasts. Other tests
 * drive playback, modes kept across recreation, sharing, tag info surviving rotation, setting
 * three kinds of sounds through the permission steps, refresh and up navigation.
 */
package com.valvotia.wannaonefullalbum;

import static com.valvotia.wannaonefullalbum.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.media.RingtoneManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The jobs of the fourth album screen, opened from the launcher as a user opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio483218Test {
	/**
	 * Asset folder of this screen's tracks; a file name is appended to it to read the expected
	 * duration.
	 */
	private static final String FOLDER = "Audio483218/playlist_915073_495624_483218/";
	private ActivityController<Audio483218> controller;
	private Audio483218 activity;

	/**
	 * Also resets the shared support state before opening, so every test begins on the same fresh
	 * screen.
	 */
	@Before
	public void open() {
		ScreenTestSupport.setUp();
		controller = openFromLauncher(Audio483218.class);
		activity = controller.get();
	}

	/** The text of a view in the dialog shown last, which is still showing. */
	private static String shownDialogText(int id) {
		// Checking isShowing first stops the stale text of a dismissed dialog from passing the
		// comparison.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return dialogText(id);
	}

	@Test
	public void listPlaysTappedTrackWithPauseResumeSkipSeekAndStop() throws Exception {
		assertEquals(4, recycler(activity).getAdapter().getItemCount());
		assertEquals("First song", ((TextView) row(activity, 0).findViewById(R.id.row_title)).getText().toString());

		play(activity, 0);
		// After 1200 ms of play the current time reads 0:01, as whole seconds are shown.
		idleFor(1200);
		assertEquals("First song", text(activity, R.id.track_title));
		int total = assetDuration(FOLDER + "track1.mp3");
		assertEquals(TimeFormatter.format(total), text(activity, R.id.time_total));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(total, seekBar.getMax());
		assertEquals("0:01", text(activity, R.id.time_current));

		click(activity, R.id.pause);
		View time = activity.findViewById(R.id.time_current);
		assertBlinks(time);
		click(activity, R.id.play);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		click(activity, R.id.next);
		assertEquals("Second song", text(activity, R.id.track_title));
		click(activity, R.id.prev);
		assertEquals("First song", text(activity, R.id.track_title));

		idleFor(100);
		// The label shows 0:02 for 2000 ms as soon as the listener runs; the player only reaches
		// 2000 after pump.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		assertEquals("0:02", text(activity, R.id.time_current));
		pump();
		assertEquals(2000, player().getPosition());

		menu(activity, R.id.stop);
		assertTrue(player().isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenuAreKeptWhenRecreated() {
		// The service is captured once, so every mode change below is checked on the same
		// instance.
		AudioService service = player();
		click(activity, R.id.indicator_shuffle);
		assertToast(activity, R.string.audio_shuffle_is_on);
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
		click(activity, R.id.indicator_repeat);
		assertToast(activity, R.string.repeating_current_song);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		menu(activity, R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getPlaylistOrder());
		// Shuffle is turned off and on again, so both menu items are exercised before recreation.
		menu(activity, R.id.shuffle_mode_on);
		menu(activity, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		activity = recreate(controller);
		// After recreation, one click on each indicator switches the mode off, from ALL_TRACKS and
		// from shuffle on, which shows both modes survived.
		click(activity, R.id.indicator_repeat);
		assertToast(activity, R.string.repeat_is_off);
		click(activity, R.id.indicator_shuffle);
		assertToast(activity, R.string.audio_shuffle_is_off);
	}

	@Test
	public void sharesFromMenuAndContextMenuAndGoesToCurrentTrack() {
		play(activity, 0);
		menu(activity, R.id.share);
		assertEquals("Listening to First song", sharedText(activity));
		chooseContextItem(row(activity, 1), "Share");
		assertEquals("Listening to Second song", sharedText(activity));
		menu(activity, R.id.goto_current_track);
		assertToast(activity, R.string.no_current_track);
	}

	@Test
	@Config(qualifiers = "w320dp-h320dp")
	public void assetTagsInfoDialogAndListPositionSurviveRotation() {
		((LinearLayoutManager) recycler(activity).getLayoutManager()).scrollToPositionWithOffset(2, 0);
		pump();
		chooseContextItem(row(activity, 2), "Track info");
		assertEquals("Third song", shownDialogText(R.id.title_text));
		assertEquals("Album Four Artist", shownDialogText(R.id.artist_text));
		assertEquals("Album Four", shownDialogText(R.id.album_text));
		assertEquals("2018", shownDialogText(R.id.year_text));

		activity = recreate(controller);
		assertEquals("Album Four Artist", shownDialogText(R.id.artist_text));
		assertEquals(2, ((LinearLayoutManager) recycler(activity).getLayoutManager()).findFirstVisibleItemPosition());
	}

	@Test
	public void liveStreamInfoShowsListenerStatsAndFailuresToastAndCloseProgress() throws Exception {
		// The server is closed when the block ends, after the dialog has been checked; the dialog
		// itself is dismissed afterwards.
		try (LocalServer server = new LocalServer()) {
			// In these fields, 5 is the listener count, 4 the unique listeners, and the last field
			// the song title that ends the title text.
			server.serve("/7.html", "<html><body>5,1,9,100,4,128,Radio song</body></html>");
			item(activity, 3).url = server.url("/;stream.mp3");
			chooseContextItem(row(activity, 3), "Track info");
			assertTrue(shownDialogText(R.id.title_text).endsWith("Radio song"));
			String stats = shownDialogText(R.id.shoutcast_text);
			assertTrue(stats, stats.startsWith("Station is online") && stats.contains("Listeners: 5 (4 unique)"));
		}
		ShadowDialog.getLatestDialog().dismiss();

		// An unreachable stream gives error_getting_track_info, while a missing asset gives
		// unable_to_get_track_info; in both cases the progress dialog is closed.
		item(activity, 3).url = unreachableUrl();
		chooseContextItem(row(activity, 3), "Track info");
		assertToast(activity, R.string.error_getting_track_info);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		item(activity, 0).url = "missing.mp3";
		chooseContextItem(row(activity, 0), "Track info");
		assertToast(activity, R.string.unable_to_get_track_info);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(activity, false);
		chooseContextItem(row(activity, 0), "Set as ringtone");
		clickDialogOk();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The settings intent names this app's package, so the system screen opens on this app's
		// entry.
		assertEquals("package:com.valvotia.wannaonefullalbum", settings.getDataString());

		allowWriteSettings(activity, true);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		// Once write access is granted, the storage permission is requested at once with request
		// code 1, without a second dialog.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		pump();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

		// With both permissions held, the later choices set their sounds directly.
		chooseContextItem(row(activity, 1), "Set as notification sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		chooseContextItem(row(activity, 2), "Set as alarm sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void refreshExpandsTheListAgain() {
		AudioItem before = item(activity, 0);
		menu(activity, R.id.refresh);
		// Refresh replaces the item objects (assertNotSame) but keeps the same titles and count.
		assertNotSame(before, item(activity, 0));
		assertEquals("First song", item(activity, 0).title);
		assertEquals(4, recycler(activity).getAdapter().getItemCount());
	}

	@Test
	public void upNavigationReturnsToTheLauncher() {
		menu(activity, android.R.id.home);
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
