package com.valvotia.wannaonefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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
		controller = ScreenTestSupport.openFromLauncher(Audio483045.class);
		activity = controller.get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private View row(int position) {
		return ScreenTestSupport.row(activity, position);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		ScreenTestSupport.pump();
	}

	private static int duration(String asset) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
			return ScreenTestSupport.mp3Duration(in.readAllBytes());
		}
	}

	@Test
	public void listPlaysTappedTrackWithPauseResumeSkipSeekAndStop() throws Exception {
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Opening", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());

		row(0).performClick();
		ScreenTestSupport.idleFor(1200);
		assertEquals("Opening", text(R.id.track_title));
		int total = duration("Audio483045/playlist_915073_495624_483045/track1.mp3");
		assertEquals(TimeFormatter.format(total), text(R.id.time_total));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(total, seekBar.getMax());
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(row(0).isActivated());

		click(R.id.pause);
		View time = activity.findViewById(R.id.time_current);
		ScreenTestSupport.idleFor(500);
		int first = time.getVisibility();
		ScreenTestSupport.idleFor(500);
		assertNotEquals(first, time.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		click(R.id.play);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		click(R.id.next);
		assertEquals("Interlude", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Opening", text(R.id.track_title));

		ScreenTestSupport.idleFor(100);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		ScreenTestSupport.pump();
		assertEquals(1500, ScreenTestSupport.service(AudioService.class).getPosition());

		shadowOf(activity).clickMenuItem(R.id.stop);
		ScreenTestSupport.pump();
		assertTrue(ScreenTestSupport.service(AudioService.class).isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenuSurviveRecreation() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, ScreenTestSupport.service(AudioService.class).getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, ScreenTestSupport.service(AudioService.class).getRepeatMode());

		activity = controller.recreate().get();
		ScreenTestSupport.pump();
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, ScreenTestSupport.service(AudioService.class).getPlaylistOrder());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsNowPlayingTextOrTheTrackAndGotoCurrentTrackAnswers() {
		row(0).performClick();
		ScreenTestSupport.idleFor(100);
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Opening", share.getStringExtra(Intent.EXTRA_TEXT));

		ScreenTestSupport.chooseContextItem(row(3), "Share");
		share = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Album radio http://localhost:8000/;stream.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track to go to", ShadowToast.getTextOfLatestToast());
	}

	private TextView infoText(int id) {
		return (TextView) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(id);
	}

	@Test
	public void trackInfoShowsAssetTagsStreamStatsOrTheError() throws Exception {
		ScreenTestSupport.chooseContextItem(row(0), "Track info");
		assertEquals("Opening", infoText(R.id.title_text).getText().toString());
		assertEquals("Placeholder Artist", infoText(R.id.artist_text).getText().toString());
		assertEquals("Placeholder Album", infoText(R.id.album_text).getText().toString());
		assertEquals("2024", infoText(R.id.year_text).getText().toString());
		assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();

		AudioItem stream = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(3);
		try (ScreenTestSupport.LocalServer server = new ScreenTestSupport.LocalServer()) {
			server.serve("/7.html", "text/html",
					"<html><body>5,1,10,100,4,128,Live, now</body></html>".getBytes(StandardCharsets.UTF_8), 200);
			stream.url = server.url("/;stream.mp3");
			ScreenTestSupport.chooseContextItem(row(3), "Track info");
		}
		assertEquals("Album radio\n\nLive, now", infoText(R.id.title_text).getText().toString());
		assertEquals("Station is online\nListeners: 5 (4 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
				infoText(R.id.shoutcast_text).getText().toString());
		assertEquals(View.GONE, infoText(R.id.artist_text).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();

		stream.url = ScreenTestSupport.unreachableUrl();
		ScreenTestSupport.chooseContextItem(row(3), "Track info");
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
