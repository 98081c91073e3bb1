package com.valvotia.wannaonefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The jobs of the album screen Audio483051, opened from the launcher as a user opens it. Its
 * arrays name a live stream and a remote playlist at localhost:8000; the JVM's proxy setting points
 * them at the test's local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio483051Test {
	private ScreenTestSupport.LocalServer server;
	private ActivityController<Audio483051> controller;
	private Audio483051 activity;

	@Before
	public void setUp() throws Exception {
		ScreenTestSupport.setUp();
		server = new ScreenTestSupport.LocalServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", server.url("").replaceAll(".*:", ""));
		System.setProperty("http.nonProxyHosts", "");
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
		server.close();
	}

	private void open() {
		controller = ScreenTestSupport.openFromLauncher(Audio483051.class);
		activity = controller.get();
	}

	private void serve(String path, String body) {
		server.serve(path, "text/html", body.getBytes(StandardCharsets.UTF_8), 200);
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

	private void click(int id) {
		activity.findViewById(id).performClick();
		ScreenTestSupport.pump();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		ScreenTestSupport.pump();
	}

	private String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** Picks a context menu entry; the services it starts are left queued, so the test sees them. */
	private static void chooseContextItemUnpumped(View row, String title) {
		row.performLongClick();
		ShadowLooper.idleMainLooper();
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (title.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no context menu entry " + title);
	}

	private static void clickOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenTestSupport.pump();
	}

	private static String sharedText(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void tapPlaysTrackThenPauseResumeSkipSeekAndMenuStop() throws Exception {
		open();
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("First light", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());

		row(0).performClick();
		ScreenTestSupport.idleFor(300);
		int total;
		try (InputStream in = activity.getAssets().open("Audio483051/playlist_915073_495624_483051/track1.mp3")) {
			total = ScreenTestSupport.mp3Duration(in.readAllBytes());
		}
		assertEquals("First light", text(R.id.track_title));
		assertEquals(TimeFormatter.format(total), text(R.id.time_total));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(total, seekBar.getMax());
		assertTrue(row(0).isActivated());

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
		assertEquals("Crossing", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("First light", text(R.id.track_title));

		ScreenTestSupport.idleFor(100);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
		ScreenTestSupport.pump();
		assertEquals(400, ScreenTestSupport.service(AudioService.class).getPosition());

		menu(R.id.stop);
		assertTrue(ScreenTestSupport.service(AudioService.class).isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenuAreKeptWhenRecreated() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, ScreenTestSupport.service(AudioService.class).getRepeatMode());

		activity = controller.recreate().get();
		ScreenTestSupport.pump();
		Menu menu = new PopupMenu(activity, list()).getMenu();
		activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

		menu(R.id.shuffle_mode_off);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareByMenuAndContextMenuAndGotoCurrentTrack() {
		open();
		row(0).performClick();
		ScreenTestSupport.pump();
		menu(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "First light"), sharedText(activity));

		ScreenTestSupport.chooseContextItem(row(1), "Share");
		assertEquals(activity.getString(R.string.listening_to, "Crossing"), sharedText(activity));

		menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAsset() {
		open();
		ScreenTestSupport.chooseContextItem(row(1), "Track info");
		assertEquals("Crossing", dialogText(R.id.title_text));
		assertEquals("Placeholder Artist", dialogText(R.id.artist_text));
		assertEquals("Placeholder Album 3", dialogText(R.id.album_text));
		assertEquals("2017", dialogText(R.id.year_text));
	}

	@Test
	public void trackInfoShowsTheListenerStatsOfTheLiveStream() {
		serve("/7.html", "<html><body>5,1,9,100,3,128,Morning show</body></html>");
		open();
		ScreenTestSupport.chooseContextItem(row(3), "Track info");
		assertEquals("Album radio" + System.lineSeparator() + System.lineSeparator() + "Morning show",
				dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith("Station is online" + System.lineSeparator()
				+ "Listeners: 5 (3 unique)" + System.lineSeparator() + "Peak listeners: 9"));
	}

	@Test
	public void aStatsPageWithoutStatsClosesTheProgressWithTheErrorToastAndIsNotFetchedAgain() {
		serve("/7.html", "");
		open();
		ScreenTestSupport.chooseContextItem(row(3), "Track info");
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ScreenTestSupport.chooseContextItem(row(3), "Track info");
		assertEquals("Album radio", dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setAsRingtoneThroughThePermissionStepsThenAsAlarm() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		android.app.Application app = RuntimeEnvironment.getApplication();
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		open();

		ScreenTestSupport.chooseContextItem(row(0), "Set as ringtone");
		clickOk();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

		clickOk();
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
		assertSetRingtone(app, "First light", RingtoneManager.TYPE_RINGTONE);

		chooseContextItemUnpumped(row(2), "Set as alarm sound");
		assertSetRingtone(app, "Last light", RingtoneManager.TYPE_ALARM);
	}

	private static void assertSetRingtone(android.app.Application app, String title, int type) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals(title, ((AudioItem) intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
		assertEquals(type, intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
	}

	@Test
	public void refreshExpandsTheRemotePlaylistAndStopsTheSpinner() {
		open();
		assertEquals(4, list().getAdapter().getItemCount());
		serve("/album.m3u", "#EXTM3U\n#EXTINF:95,Bonus\nbonus.mp3\n");

		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(View.VISIBLE, findProgressBar(activity.getWindow().getDecorView()).getVisibility());
		ScreenTestSupport.pump();
		assertNull(findProgressBar(activity.getWindow().getDecorView()));
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Bonus", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
	}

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
		StringBuilder m3u = new StringBuilder("#EXTM3U\n");
		for (int i = 1; i <= 12; i++) {
			m3u.append("#EXTINF:60,Extra ").append(i).append("\nextra").append(i).append(".mp3\n");
		}
		serve("/album.m3u", m3u.toString());
		open();
		list().scrollToPosition(10);
		ScreenTestSupport.pump();
		int firstVisible = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(firstVisible > 0);
		ScreenTestSupport.chooseContextItem(row(firstVisible), "Track info");
		String title = dialogText(R.id.title_text);

		activity = controller.recreate().get();
		ScreenTestSupport.pump();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, dialogText(R.id.title_text));
		assertEquals(firstVisible, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}

	@Test
	public void upGoesBackToTheLauncher() {
		open();
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
