/*
 * Drives the first album screen through Robolectric after opening it from the launcher. The tests
 * cover playback with pause, skip, seek and stop; shuffle and repeat across recreation; sharing;
 * and the track-info dialog for asset tags and stream stats. They also cover setting sounds
 * through the permission steps, rotation and up navigation. Each test gets a fresh setUp and
 * activity and reads the player through the shared helpers. The stream tests point row 3's url at
 * a LocalServer that serves the status page.
 */
package com.valvotia.wannaonefullalbum;

import static com.valvotia.wannaonefullalbum.ScreenTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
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
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/**
 * The jobs of the first album screen, opened from the launcher as a user opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio483045Test {
	private ActivityController<Audio483045> controller;
	private Audio483045 activity;

	@Before
	public void open() {
		ScreenTestSupport.setUp();
		controller = openFromLauncher(Audio483045.class);
		activity = controller.get();
	}

	@Test
	public void listPlaysTappedTrackWithPauseResumeSkipSeekAndStop() throws Exception {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The list holds four rows; these tests use row 0 as an asset track and row 3 as the live
		// stream.
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Opening", ((TextView) row(activity, 0).findViewById(R.id.row_title)).getText().toString());

		row(activity, 0).performClick();
		idleFor(1200);
		assertEquals("Opening", text(activity, R.id.track_title));
		// The shown total and the seek bar's maximum both come from the asset's own duration in
		// milliseconds, so the checks hold for any length of the file.
		int total = assetDuration("Audio483045/playlist_915073_495624_483045/track1.mp3");
		assertEquals(TimeFormatter.format(total), text(activity, R.id.time_total));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(total, seekBar.getMax());
		assertTrue(seekBar.getProgress() >= 1000);
		// After 1200 ms of playback the progress is at least 1000. TimeFormatter turns any
		// position from 1000 to 1999 into 0:01, e.g. 1200 / 1000 = 1.
		assertEquals("0:01", text(activity, R.id.time_current));
		assertTrue(row(activity, 0).isActivated());

		click(activity, R.id.pause);
		View time = activity.findViewById(R.id.time_current);
		// While paused, the current time blinks instead of standing still.
		assertBlinks(time);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		click(activity, R.id.play);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		click(activity, R.id.next);
		assertEquals("Interlude", text(activity, R.id.track_title));
		click(activity, R.id.prev);
		assertEquals("Opening", text(activity, R.id.track_title));

		idleFor(100);
		// A user drag arrives as onProgressChanged with fromUser true; the 1500 ms must reach the
		// player once the queued work has run.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		pump();
		assertEquals(1500, player().getPosition());

		// Stopping resets the shown time to 0:00 and brings back the play button.
		menu(activity, R.id.stop);
		assertTrue(player().isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(activity, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenuSurviveRecreation() {
		click(activity, R.id.indicator_shuffle);
		assertToast("Shuffle is on");
		// One click from the default repeat mode turns on repeating the current track.
		click(activity, R.id.indicator_repeat);
		assertToast("Repeating the current song");
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		// The menu then sets repeat to all tracks and turns shuffle off and back on, so the last
		// choice of each must be the one kept.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

		activity = recreate(controller);
		// A PopupMenu supplies a real Menu to inflate the options into, so onPrepareOptionsMenu
		// can check the restored choices as the user would see them.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, player().getPlaylistOrder());
		// From repeating all tracks, the indicator's next click turns repeat off.
		click(activity, R.id.indicator_repeat);
		assertToast("Repeat is off");
	}

	@Test
	public void shareSendsNowPlayingTextOrTheTrackAndGotoCurrentTrackAnswers() {
		row(activity, 0).performClick();
		idleFor(100);
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Opening", sharedText(activity));

		// For the stream row, the shared text carries the station name followed by its stream url.
		chooseContextItem(row(activity, 3), "Share");
		assertEquals("Listening to Album radio http://localhost:8000/;stream.mp3",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertToast("No current track to go to");
	}

	@Test
	public void trackInfoShowsAssetTagsStreamStatsOrTheError() throws Exception {
		chooseContextItem(row(activity, 0), "Track info");
		// These values come from the tags inside the packaged asset, not from the row.
		assertEquals("Opening", dialogText(R.id.title_text));
		assertEquals("Placeholder Artist", dialogText(R.id.artist_text));
		assertEquals("Placeholder Album", dialogText(R.id.album_text));
		assertEquals("2024", dialogText(R.id.year_text));
		// An asset has no listener stats to show.
		assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();

		AudioItem stream = item(activity, 3);
		try (LocalServer server = new LocalServer()) {
			// The status page body is one comma-separated line. As the asserts below show, 5
			// becomes the listeners, 4 the unique listeners, 10 the peak, 100 the maximum and 128
			// the bitrate. The trailing text, comma included, becomes the current song.
			server.serve("/7.html", "<html><body>5,1,10,100,4,128,Live, now</body></html>");
			// Only the url changes, so the row keeps its title, Album radio, for the dialog.
			stream.url = server.url("/;stream.mp3");
			chooseContextItem(row(activity, 3), "Track info");
		}
		// The station name and the current song are joined by a blank line.
		assertEquals("Album radio\n\nLive, now", dialogText(R.id.title_text));
		assertEquals("Station is online\nListeners: 5 (4 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
				dialogText(R.id.shoutcast_text));
		assertEquals(View.GONE, dialogView(R.id.artist_text).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();

		// A lookup that cannot connect ends with a toast and a hidden progress dialog.
		stream.url = unreachableUrl();
		chooseContextItem(row(activity, 3), "Track info");
		assertToast("Unable to get the track info");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aStreamWhoseStatusPageHasNoStatsIsNotAskedAgain() throws Exception {
		AudioItem stream = item(activity, 3);
		try (LocalServer server = new LocalServer()) {
			// A page without the comma-separated stats makes the first lookup fail.
			server.serve("/7.html", "<html><body>not a status</body></html>");
			stream.url = server.url("/");
			chooseContextItem(row(activity, 3), "Track info");
		}
		assertToast("Unable to get the track info");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ShadowToast.reset();
		// The server is closed by now, so a new request would fail and toast again. Instead the
		// dialog opens at once with only the station name and no stats.
		chooseContextItem(row(activity, 3), "Track info");
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("Album radio", dialogText(R.id.title_text));
		assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setAsSoundGoesThroughWriteSettingsAndStoragePermissions() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write settings start refused, so the first choice has to ask for them.
		allowWriteSettings(activity, false);

		chooseContextItem(row(activity, 0), "Set as notification sound");
		clickDialogOk();
		// OK in the explaining dialog opens the system screen for this app's write-settings
		// permission.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.valvotia.wannaonefullalbum", settings.getDataString());
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		// Cancelling that screen ends the flow before storage permission is ever asked for.
		assertNull(shadowOf(activity).getLastRequestedPermission());

		chooseContextItem(row(activity, 0), "Set as alarm sound");
		clickDialogOk();
		settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		allowWriteSettings(activity, true);
		// Coming back with write settings granted moves on to asking for storage; refusing it must
		// start no SetRingtoneService.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answerPermissions(activity, false)[0]);
		assertNull(service(SetRingtoneService.class));

		// Write settings are granted now, so no explaining dialog comes up. Granting storage lets
		// the service copy the asset and make it the ringtone.
		chooseContextItem(row(activity, 0), "Set as ringtone");
		answerPermissions(activity, true);
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
		try (InputStream copy = activity.getContentResolver().openInputStream(sound);
				InputStream track = activity.getAssets().open("Audio483045/playlist_915073_495624_483045/track1.mp3")) {
			// The media-store copy must match the asset byte for byte.
			assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
		}
		// The refused alarm request left the alarm sound unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}

	@Test
	@Config(qualifiers = "w320dp-h340dp")
	public void rotationKeepsTheOpenInfoDialogAndTheListPosition() {
		// The small screen makes the list taller than its view, so opening row 2's info leaves the
		// list scrolled past row 0.
		chooseContextItem(row(activity, 2), "Track info");
		LinearLayoutManager rows = (LinearLayoutManager) list(activity).getLayoutManager();
		int first = rows.findFirstVisibleItemPosition();
		assertTrue(first > 0);

		RuntimeEnvironment.setQualifiers("+land");
		// Recreating in landscape must keep both the scroll position and the open dialog with row
		// 2's tags.
		activity = recreate(controller);
		rows = (LinearLayoutManager) list(activity).getLayoutManager();
		assertEquals(first, rows.findFirstVisibleItemPosition());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Closing", dialogText(R.id.title_text));
		assertEquals("Placeholder Album", dialogText(R.id.album_text));
	}

	@Test
	public void upNavigationReturnsToTheLauncher() {
		// The home item starts the launcher activity and finishes this screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
