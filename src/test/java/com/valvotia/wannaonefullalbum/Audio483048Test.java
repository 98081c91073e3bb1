/*
 * Checks the second album screen opened from the launcher against a LocalServer that acts as the
 * JVM's HTTP proxy. The server answers both the remote playlist, which the screen expands into its
 * list, and the stream's status page. setUp serves before opening the screen, and serve restarts
 * the server when a test needs a new playlist; tearDown closes it. The helpers read the list's
 * first full row, the checked menu entries and any progress dialog still showing.
 */
package com.valvotia.wannaonefullalbum;

import static com.valvotia.wannaonefullalbum.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.View;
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

import java.io.IOException;

/**
 * The second album screen as the launcher opens it. Its remote playlist and the stats page of its
 * live stream are on this machine (http://localhost/): the JVM's proxy setting points such requests
 * at a local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio483048Test {
	/**
	 * One entry of unknown length (-1) named Album 2 radio; it becomes the fourth row, after the
	 * three album tracks.
	 */
	private static final String M3U = "#EXTM3U\n#EXTINF:-1,Album 2 radio\nhttp://localhost/radio\n";

	private LocalServer server;
	private ActivityController<Audio483048> controller;
	private Audio483048 screen;

	@Before
	public void setUp() throws IOException {
		ScreenTestSupport.setUp();
		// Serving comes before opening, so the list already holds the stream row when the tests
		// look at it.
		serve(M3U);
		controller = openFromLauncher(Audio483048.class);
		screen = controller.get();
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** (Re)starts the local server with the remote playlist and the station's stats page. */
	private void serve(String m3u) throws IOException {
		if (server != null) {
			server.close();
		}
		// The status line gives 3 listeners, 5 unique, a peak of 7, a maximum of 100 and a 64 kbps
		// bitrate, with Morning show as the current song. These are the values the stream info
		// test reads back.
		server = new LocalServer()
				.serve("/Audio483048/radio.m3u", "audio/x-mpegurl", m3u.getBytes(), 200)
				.serve("/7.html", "<html><body>3,1,7,100,5,64,Morning show</body></html>")
				.asHttpProxy();
	}

	/** No progress dialog of the track info lookup is left on screen. */
	private static void assertNoProgress() {
		// Checks every dialog shown so far, not only the latest, since any of them may be the
		// progress one.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	private int firstRow() {
		// Completely visible, so a row cut off at the top does not count as the first.
		return ((LinearLayoutManager) list(screen).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}

	/** The checked entries of the options menu, as the user sees them on opening it. */
	private boolean checked(int id) {
		// A fresh MenuBuilder is inflated and prepared on each call, so it reflects the screen's
		// current state.
		Menu menu = new MenuBuilder(screen);
		screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		screen.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isChecked();
	}

	@Test
	public void listShowsTheAlbumWithItsExpandedStream() {
		assertEquals("Album 2", screen.getTitle().toString());
		assertEquals(4, list(screen).getAdapter().getItemCount());
		assertEquals("Sunrise", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Track 3 of the second album", ((TextView) row(screen, 2).findViewById(R.id.row_description)).getText().toString());
		// The fourth row is the stream entry taken from the served playlist.
		assertEquals("Album 2 radio", ((TextView) row(screen, 3).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void tapPlaysTheTrack() {
		play(screen, 1);
		assertTrue(player().isPlaying());
		assertEquals("Daydream", text(screen, R.id.track_title));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(player().getDuration(), seekBar.getMax());
		// A positive duration with a total of 0:00 means the track lasts under a second.
		// TimeFormatter gives 0:00 for 1 to 999 ms, e.g. 999 / 1000 = 0.
		assertTrue(player().getDuration() > 0);
		assertEquals("0:00", text(screen, R.id.time_total));
	}

	@Test
	public void aTrackThePlayerCannotOpenShowsTheError() {
		play(screen, 3); // the stream: the player is told no duration for it, so it cannot open it
		assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
		// A failed open stops the player and puts the reason in the title.
		assertEquals("Cannot play Album 2 radio", text(screen, R.id.track_title));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() {
		play(screen, 0);
		click(screen, R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// The current time blinks every 500 ms while paused: hidden after one step, shown again
		// after the next.
		idleFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(screen, R.id.play);
		assertTrue(player().isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// After resuming, the time stays shown through the next blink step.
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThroughTheAlbum() {
		play(screen, 0);
		click(screen, R.id.next);
		assertEquals("Daydream", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Sunrise", text(screen, R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		play(screen, 2);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// A seek to 400 ms still shows 0:00, since 400 / 1000 = 0.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
		pump();
		assertEquals(400, player().getPosition());
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void menuStopStops() {
		play(screen, 0);
		menu(screen, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatAreKeptWhenTheScreenIsRecreated() {
		click(screen, R.id.indicator_shuffle);
		assertToast("Shuffle is on");
		click(screen, R.id.indicator_repeat);
		assertToast("Repeating the current song");
		// The menu moves repeat from the current track to all tracks before the first recreation.
		menu(screen, R.id.repeat_mode_all);
		screen = recreate(controller);
		assertTrue(checked(R.id.shuffle_mode_on));
		assertTrue(checked(R.id.repeat_mode_all));
		menu(screen, R.id.shuffle_mode_off);
		screen = recreate(controller);
		assertTrue(checked(R.id.shuffle_mode_off));
		// Turning shuffle off and recreating again must still leave repeat at all tracks once a
		// track plays.
		play(screen, 0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
	}

	@Test
	public void shareFromTheMenuAndTheContextMenu() {
		play(screen, 0);
		menu(screen, R.id.share);
		assertEquals("Listening to Sunrise", sharedText(screen));
		// The context menu shares the chosen row, not the playing track.
		chooseContextItem(row(screen, 2), "Share");
		assertEquals("Listening to Farewell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackTellsNoneIsPlaying() {
		// Nothing has played in this test yet.
		menu(screen, R.id.goto_current_track);
		assertToast("No current track to go to");
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() {
		chooseContextItem(row(screen, 0), "Track info");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Sunrise", dialogText(R.id.title_text));
		assertEquals("Placeholder Artist", dialogText(R.id.artist_text));
		assertEquals("Placeholder Album Two", dialogText(R.id.album_text));
		assertEquals("2025", dialogText(R.id.year_text));
		// The tags come from the asset directly, and no progress dialog is left behind.
		assertNoProgress();
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsListenerStats() {
		chooseContextItem(row(screen, 3), "Track info");
		assertEquals("Album 2 radio\n\nMorning show", dialogText(R.id.title_text));
		String stats = dialogText(R.id.shoutcast_text);
		// Only the start and end of the stats are fixed; the message argument shows the whole text
		// if the check fails.
		assertTrue(stats, stats.startsWith("Station is online\nListeners: 3 (5 unique)\nPeak listeners: 7"));
		assertTrue(stats, stats.endsWith("Bitrate: 64 kbps"));
	}

	@Test
	public void progressDialogWithoutALookupClosesWithTheErrorToast() {
		// as after a recreation that restores the progress dialog once its lookup has ended
		screen.showDialog(3);
		// Once the queued work has run, the dialog must have closed with the error toast.
		pump();
		assertToast("Unable to get the track info");
		assertNoProgress();
	}

	@Test
	public void soundsAreSetThroughThePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write settings start refused, so the first sound needs both permission steps.
		allowWriteSettings(screen, false);
		chooseContextItem(row(screen, 0), "Set as ringtone");
		clickDialogOk();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.valvotia.wannaonefullalbum", settings.getDataString());
		allowWriteSettings(screen, true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answerPermissions(screen, true)[0]);
		// With both permissions granted, the notification and alarm choices go straight through
		// without any dialog.
		chooseContextItem(row(screen, 1), "Set as notification sound");
		chooseContextItem(row(screen, 2), "Set as alarm sound");
		// Each of the three sound types must now have a default.
		for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
		}
	}

	@Test
	public void refreshExpandsTheRemotePlaylistAgain() throws IOException {
		// Restarts the server with a second stream entry appended, so refreshing must re-read the
		// playlist and grow the list to five rows.
		serve(M3U + "#EXTINF:-1,Album 2 night radio\nhttp://localhost/night\n");
		menu(screen, R.id.refresh);
		assertEquals(5, list(screen).getAdapter().getItemCount());
		assertEquals("Album 2 night radio", ((TextView) row(screen, 4).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	@Config(qualifiers = "w300dp-h360dp-port")
	public void rotationKeepsTheOpenInfoDialogAndTheListPosition() {
		chooseContextItem(row(screen, 2), "Track info");
		Dialog before = ShadowDialog.getLatestDialog();
		((LinearLayoutManager) list(screen).getLayoutManager()).scrollToPositionWithOffset(2, 0);
		// Row 2 is put at the top before rotating, so the position check after recreation has a
		// fixed target.
		assertEquals(2, firstRow());
		RuntimeEnvironment.setQualifiers("+land");
		screen = recreate(controller);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Recreation builds a new dialog instance, which must still be showing Farewell's tags.
		assertNotEquals(before, dialog);
		assertTrue(dialog.isShowing());
		assertEquals("Farewell", dialogText(R.id.title_text));
		assertEquals("Placeholder Artist", dialogText(R.id.artist_text));
		assertEquals(2, firstRow());
	}

	@Test
	public void upGoesBackToTheLauncher() {
		// Up starts the launcher activity and finishes this screen.
		menu(screen, android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
