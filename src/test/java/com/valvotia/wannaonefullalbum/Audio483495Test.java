package com.valvotia.wannaonefullalbum;

import static com.valvotia.wannaonefullalbum.ScreenTestSupport.chooseContextItem;
import static com.valvotia.wannaonefullalbum.ScreenTestSupport.idleFor;
import static com.valvotia.wannaonefullalbum.ScreenTestSupport.pump;
import static com.valvotia.wannaonefullalbum.ScreenTestSupport.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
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
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The fifth album screen, opened from the launcher and used as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio483495Test {
	private ActivityController<Audio483495> controller;
	private Audio483495 screen;

	@Before
	public void setUp() {
		ScreenTestSupport.setUp();
		controller = ScreenTestSupport.openFromLauncher(Audio483495.class);
		screen = controller.get();
		idleFor(100);
	}

	private static int duration(String asset) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
			return ScreenTestSupport.mp3Duration(in.readAllBytes());
		}
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private View row(int position) {
		return ScreenTestSupport.row(screen, position);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		pump();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		pump();
	}

	private void play(int position) {
		row(position).performClick();
		pump();
	}

	private AudioService player() {
		return service(AudioService.class);
	}

	private Menu toolbarMenu() {
		return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
	}

	private static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsTheAlbumAndControls() {
		assertEquals("Album 5", screen.getTitle().toString());
		String[] titles = {"Track one", "Track two", "Track three", "Album radio"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		assertEquals("No track", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void tapPlaysTrackWithPauseResumeSkipSeekAndStop() throws Exception {
		play(1);
		assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
		assertEquals("Track two", text(R.id.track_title));
		int total = duration("Audio483495/playlist_915073_495624_483495/track2.mp3");
		assertEquals(TimeFormatter.format(total), text(R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(total, seekBar.getMax());
		idleFor(1100);
		assertEquals("0:01", text(R.id.time_current));

		// paused, the time blinks; playing again, it stays
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
		View time = screen.findViewById(R.id.time_current);
		idleFor(500);
		int first = time.getVisibility();
		idleFor(500);
		assertNotEquals(first, time.getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		click(R.id.next);
		assertEquals("Track three", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Track two", text(R.id.track_title));

		idleFor(100);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		assertEquals("0:01", text(R.id.time_current));
		pump();
		assertEquals(1500, player().getPosition());

		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenuAreKeptOnRecreate() {
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_off);
		menu(R.id.shuffle_mode_on);
		controller.recreate();
		pump();
		screen = controller.get();
		Menu menu = toolbarMenu();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		play(0);
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, player().getPlaylist().order);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
	}

	@Test
	public void shareFromMenuAndContextMenu() {
		play(0);
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Track one", share.getStringExtra(Intent.EXTRA_TEXT));
		chooseContextItem(row(2), "Share");
		share = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Track three", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackTellsThatNoneIsPlaying() {
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() {
		chooseContextItem(row(0), "Track info");
		assertEquals("Placeholder Artist", dialogText(R.id.artist_text));
		assertEquals("Placeholder Album 495", dialogText(R.id.album_text));
		assertEquals("2018", dialogText(R.id.year_text));
		assertEquals("Track 1 of the album", dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsListenerStats() throws Exception {
		try (ScreenTestSupport.LocalServer server = new ScreenTestSupport.LocalServer()) {
			server.serve("/7.html", "text/html",
					"<html><body>5,1,12,100,3,128,Album radio</body></html>".getBytes(StandardCharsets.UTF_8), 200);
			AudioItem stream = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3);
			stream.url = server.url("/;stream.mp3");
			chooseContextItem(row(3), "Track info");
		}
		String stats = dialogText(R.id.shoutcast_text);
		assertTrue(stats, stats.contains("Station is online"));
		assertTrue(stats, stats.contains("Listeners: 5 (3 unique)"));
		assertTrue(stats, stats.contains("Bitrate: 128 kbps"));
		assertTrue(dialogText(R.id.title_text).endsWith("Album radio"));
	}

	@Test
	public void lookupWithoutTrackClosesProgressWithErrorToast() {
		screen.showDialog(3);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		pump();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	private void writeSettings(int mode) {
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void setsSoundsThroughThePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		chooseContextItem(row(0), "Set as notification sound");
		// the app must first be allowed to change the system settings
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pump();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// then to write the shared storage
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		pump();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		// with both granted, the other sounds are set at once
		chooseContextItem(row(1), "Set as ringtone");
		chooseContextItem(row(2), "Set as alarm sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void refreshExpandsTheListAgain() {
		RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(toolbarMenu().findItem(R.id.refresh).isActionViewExpanded());
		pump();
		assertEquals(PlaylistStatus.SAVED, Audio483495_PlaylistManager.getStatus(screen));
		assertTrue(!toolbarMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(4, adapter.getItemCount());
	}

	@Test
	public void rotationKeepsTheOpenInfoDialogAndListPosition() {
		chooseContextItem(row(1), "Track info");
		row(3);
		int first = ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager())
				.findFirstCompletelyVisibleItemPosition();
		assertTrue(first > 0);
		controller.recreate();
		pump();
		idleFor(50);
		screen = controller.get();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Track two", dialogText(R.id.title_text));
		assertEquals("Placeholder Artist", dialogText(R.id.artist_text));
		assertEquals(first, ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager())
				.findFirstCompletelyVisibleItemPosition());
	}

	@Test
	public void upGoesBackToTheLauncher() {
		menu(android.R.id.home);
		assertEquals(MainActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
