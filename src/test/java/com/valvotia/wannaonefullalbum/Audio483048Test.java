package com.valvotia.wannaonefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The second album screen as the launcher opens it. Its remote playlist and the stats page of its
 * live stream are on this machine (http://localhost/): the JVM's proxy setting points such requests
 * at a local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio483048Test {
	private static final String M3U = "#EXTM3U\n#EXTINF:-1,Album 2 radio\nhttp://localhost/radio\n";

	private ProxySelector systemProxy;
	private ScreenTestSupport.LocalServer server;
	private int serverPort;
	private ActivityController<Audio483048> controller;
	private Audio483048 screen;

	@Before
	public void setUp() throws IOException {
		ScreenTestSupport.setUp();
		serve(M3U);
		systemProxy = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", serverPort)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		controller = ScreenTestSupport.openFromLauncher(Audio483048.class);
		screen = controller.get();
	}

	@After
	public void tearDown() {
		ProxySelector.setDefault(systemProxy);
		server.close();
	}

	/** (Re)starts the local server with the remote playlist and the station's stats page. */
	private void serve(String m3u) throws IOException {
		if (server != null) {
			server.close();
		}
		server = new ScreenTestSupport.LocalServer()
				.serve("/Audio483048/radio.m3u", "audio/x-mpegurl", m3u.getBytes(), 200)
				.serve("/7.html", "text/html", "<html><body>3,1,7,100,5,64,Morning show</body></html>".getBytes(), 200);
		serverPort = URI.create(server.url("/")).getPort();
	}

	private RecyclerView list() {
		return ScreenTestSupport.list(screen);
	}

	private View row(int position) {
		return ScreenTestSupport.row(screen, position);
	}

	/** No progress dialog of the track info lookup is left on screen. */
	private static void assertNoProgress() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	private int firstRow() {
		return ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private AudioService player() {
		return ScreenTestSupport.service(AudioService.class);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		ScreenTestSupport.pump();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		ScreenTestSupport.pump();
	}

	private void play(int position) {
		row(position).performClick();
		ScreenTestSupport.pump();
	}

	/** The checked entries of the options menu, as the user sees them on opening it. */
	private boolean checked(int id) {
		Menu menu = new MenuBuilder(screen);
		screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		screen.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isChecked();
	}

	/** Whether the app may change the system settings, as the system's settings page sets it. */
	private void writeSettings(int mode) {
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), screen.getPackageName(), mode);
	}

	private void recreate() {
		controller.recreate();
		screen = controller.get();
		ScreenTestSupport.pump();
	}

	@Test
	public void listShowsTheAlbumWithItsExpandedStream() {
		assertEquals("Album 2", screen.getTitle().toString());
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Sunrise", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Track 3 of the second album", ((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
		assertEquals("Album 2 radio", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void tapPlaysTheTrack() {
		play(1);
		assertTrue(player().isPlaying());
		assertEquals("Daydream", text(R.id.track_title));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(player().getDuration(), seekBar.getMax());
		assertTrue(player().getDuration() > 0);
		assertEquals("0:00", text(R.id.time_total));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() {
		play(0);
		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		ScreenTestSupport.idleFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		ScreenTestSupport.idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.play);
		assertTrue(player().isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		ScreenTestSupport.idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThroughTheAlbum() {
		play(0);
		click(R.id.next);
		assertEquals("Daydream", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Sunrise", text(R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		play(2);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
		ScreenTestSupport.pump();
		assertEquals(400, player().getPosition());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void menuStopStops() {
		play(0);
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatAreKeptWhenTheScreenIsRecreated() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		recreate();
		assertTrue(checked(R.id.shuffle_mode_on));
		assertTrue(checked(R.id.repeat_mode_all));
		menu(R.id.shuffle_mode_off);
		recreate();
		assertTrue(checked(R.id.shuffle_mode_off));
		play(0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
	}

	@Test
	public void shareFromTheMenuAndTheContextMenu() {
		play(0);
		menu(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Sunrise", send.getStringExtra(Intent.EXTRA_TEXT));
		ScreenTestSupport.chooseContextItem(row(2), "Share");
		send = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Farewell", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackTellsNoneIsPlaying() {
		menu(R.id.goto_current_track);
		assertEquals("No current track to go to", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() {
		ScreenTestSupport.chooseContextItem(row(0), "Track info");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Sunrise", dialogText(R.id.title_text));
		assertEquals("Placeholder Artist", dialogText(R.id.artist_text));
		assertEquals("Placeholder Album Two", dialogText(R.id.album_text));
		assertEquals("2025", dialogText(R.id.year_text));
		assertNoProgress();
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsListenerStats() {
		ScreenTestSupport.chooseContextItem(row(3), "Track info");
		assertEquals("Album 2 radio\n\nMorning show", dialogText(R.id.title_text));
		String stats = dialogText(R.id.shoutcast_text);
		assertTrue(stats, stats.startsWith("Station is online\nListeners: 3 (5 unique)\nPeak listeners: 7"));
		assertTrue(stats, stats.endsWith("Bitrate: 64 kbps"));
	}

	@Test
	public void progressDialogWithoutALookupClosesWithTheErrorToast() {
		// as after a recreation that restores the progress dialog once its lookup has ended
		screen.showDialog(3);
		ScreenTestSupport.pump();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		assertNoProgress();
	}

	@Test
	public void soundsAreSetThroughThePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		ScreenTestSupport.chooseContextItem(row(0), "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ScreenTestSupport.pump();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.valvotia.wannaonefullalbum", settings.getDataString());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ScreenTestSupport.answerPermissions(screen, true)[0]);
		ScreenTestSupport.chooseContextItem(row(1), "Set as notification sound");
		ScreenTestSupport.chooseContextItem(row(2), "Set as alarm sound");
		for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
		}
	}

	@Test
	public void refreshExpandsTheRemotePlaylistAgain() throws IOException {
		serve(M3U + "#EXTINF:-1,Album 2 night radio\nhttp://localhost/night\n");
		shadowOf(screen).clickMenuItem(R.id.refresh);
		ScreenTestSupport.pump();
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Album 2 night radio", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	@Config(qualifiers = "w300dp-h360dp-port")
	public void rotationKeepsTheOpenInfoDialogAndTheListPosition() {
		ScreenTestSupport.chooseContextItem(row(2), "Track info");
		Dialog before = ShadowDialog.getLatestDialog();
		((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(2, 0);
		assertEquals(2, firstRow());
		RuntimeEnvironment.setQualifiers("+land");
		recreate();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotEquals(before, dialog);
		assertTrue(dialog.isShowing());
		assertEquals("Farewell", dialogText(R.id.title_text));
		assertEquals("Placeholder Artist", dialogText(R.id.artist_text));
		assertEquals(2, firstRow());
	}

	@Test
	public void upGoesBackToTheLauncher() {
		menu(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
