package com.valvotia.wannaonefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

/**
 * The jobs of the fourth album screen, opened from the launcher as a user opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio483218Test {
	private static final String FOLDER = "Audio483218/playlist_915073_495624_483218/";
	private ActivityController<Audio483218> controller;
	private Audio483218 activity;

	@Before
	public void open() {
		ScreenTestSupport.setUp();
		controller = ScreenTestSupport.openFromLauncher(Audio483218.class);
		activity = controller.get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	private View row(int position) {
		return ScreenTestSupport.row(activity, position);
	}

	private AudioItem item(int position) {
		return ((PlaylistAdapter) list().getAdapter()).getItem(position);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		ScreenTestSupport.pump();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		ScreenTestSupport.pump();
	}

	private void recreate() {
		controller.recreate();
		activity = controller.get();
		ScreenTestSupport.pump();
	}

	private String shared() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private void assertToast(int text) {
		assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
	}

	private static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private void allowWriteSettings(boolean allowed) {
		activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static int duration(String asset) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
			return ScreenTestSupport.mp3Duration(in.readAllBytes());
		}
	}

	@Test
	public void listPlaysTappedTrackWithPauseResumeSkipSeekAndStop() throws Exception {
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("First song", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());

		row(0).performClick();
		ScreenTestSupport.pump();
		ScreenTestSupport.idleFor(1200);
		assertEquals("First song", text(R.id.track_title));
		int total = duration(FOLDER + "track1.mp3");
		assertEquals(TimeFormatter.format(total), text(R.id.time_total));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(total, seekBar.getMax());
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.pause);
		View time = activity.findViewById(R.id.time_current);
		ScreenTestSupport.idleFor(500);
		int first = time.getVisibility();
		ScreenTestSupport.idleFor(500);
		assertNotEquals(first, time.getVisibility());
		click(R.id.play);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		click(R.id.next);
		assertEquals("Second song", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("First song", text(R.id.track_title));

		ScreenTestSupport.idleFor(100);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		assertEquals("0:02", text(R.id.time_current));
		ScreenTestSupport.pump();
		assertEquals(2000, ScreenTestSupport.service(AudioService.class).getPosition());

		menu(R.id.stop);
		assertTrue(ScreenTestSupport.service(AudioService.class).isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenuAreKeptWhenRecreated() {
		AudioService service = ScreenTestSupport.service(AudioService.class);
		click(R.id.indicator_shuffle);
		assertToast(R.string.audio_shuffle_is_on);
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
		click(R.id.indicator_repeat);
		assertToast(R.string.repeating_current_song);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getPlaylistOrder());
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		recreate();
		click(R.id.indicator_repeat);
		assertToast(R.string.repeat_is_off);
		click(R.id.indicator_shuffle);
		assertToast(R.string.audio_shuffle_is_off);
	}

	@Test
	public void sharesFromMenuAndContextMenuAndGoesToCurrentTrack() {
		row(0).performClick();
		ScreenTestSupport.pump();
		menu(R.id.share);
		assertEquals("Listening to First song", shared());
		ScreenTestSupport.chooseContextItem(row(1), "Share");
		assertEquals("Listening to Second song", shared());
		menu(R.id.goto_current_track);
		assertToast(R.string.no_current_track);
	}

	@Test
	@Config(qualifiers = "w320dp-h320dp")
	public void assetTagsInfoDialogAndListPositionSurviveRotation() {
		((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(2, 0);
		ScreenTestSupport.pump();
		ScreenTestSupport.chooseContextItem(row(2), "Track info");
		assertEquals("Third song", dialogText(R.id.title_text));
		assertEquals("Album Four Artist", dialogText(R.id.artist_text));
		assertEquals("Album Four", dialogText(R.id.album_text));
		assertEquals("2018", dialogText(R.id.year_text));

		recreate();
		assertEquals("Album Four Artist", dialogText(R.id.artist_text));
		assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
	}

	@Test
	public void liveStreamInfoShowsListenerStatsAndFailuresToastAndCloseProgress() throws Exception {
		try (ScreenTestSupport.LocalServer server = new ScreenTestSupport.LocalServer()) {
			server.serve("/7.html", "text/html", "<html><body>5,1,9,100,4,128,Radio song</body></html>".getBytes(), 200);
			item(3).url = server.url("/;stream.mp3");
			ScreenTestSupport.chooseContextItem(row(3), "Track info");
			assertTrue(dialogText(R.id.title_text).endsWith("Radio song"));
			String stats = dialogText(R.id.shoutcast_text);
			assertTrue(stats, stats.startsWith("Station is online") && stats.contains("Listeners: 5 (4 unique)"));
		}
		ShadowDialog.getLatestDialog().dismiss();

		item(3).url = ScreenTestSupport.unreachableUrl();
		ScreenTestSupport.chooseContextItem(row(3), "Track info");
		assertToast(R.string.error_getting_track_info);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		item(0).url = "missing.mp3";
		ScreenTestSupport.chooseContextItem(row(0), "Track info");
		assertToast(R.string.unable_to_get_track_info);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(false);
		ScreenTestSupport.chooseContextItem(row(0), "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenTestSupport.pump();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("package:com.valvotia.wannaonefullalbum", settings.getDataString());

		allowWriteSettings(true);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		ScreenTestSupport.pump();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

		ScreenTestSupport.chooseContextItem(row(1), "Set as notification sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		ScreenTestSupport.chooseContextItem(row(2), "Set as alarm sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void refreshExpandsTheListAgain() {
		AudioItem before = item(0);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		ScreenTestSupport.pump();
		assertNotSame(before, item(0));
		assertEquals("First song", item(0).title);
		assertEquals(4, list().getAdapter().getItemCount());
	}

	@Test
	public void upNavigationReturnsToTheLauncher() {
		menu(android.R.id.home);
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
