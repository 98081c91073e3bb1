/*
 * Tests the audio player service under Robolectric by sending it start commands the way the app's
 * screens would, and by calling its bound methods. The setup does three things: it writes three
 * silent WAV tracks, it registers each track's length with the shadow media player, and it records
 * every local broadcast the service sends. Each `send` delivers an intent and then runs the main
 * looper. This lets the tests read back the state changes the service broadcast, using `states()`.
 * Playback time is advanced with `idleFor`, so reaching the end of a track takes no real time.
 */
package com.valvotia.wannaonefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The player, driven by intents and its bound API as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * A fresh temporary folder per test holds the generated WAV files, so no track leaks into
     * another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The Robolectric application, used both to register the receiver and as the context of every
     * intent sent.
     */
    private Context context;
    /**
     * Drives the service's lifecycle, including delivering start commands and destroying it after
     * each test.
     */
    private ServiceController<AudioService> controller;
    /**
     * The live service instance, reached through its binder so tests can call its API and read its
     * state directly.
     */
    private AudioService service;
    /**
     * Every broadcast caught by the receiver, in arrival order; the helpers and loops below read
     * it and clear it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Absolute paths of the three tracks, used both as media data sources and as playlist URLs.
     */
    private String[] files;
    /**
     * Track lengths in milliseconds, read back from each WAV header: 1000, 1500 and 2000 for
     * tracks 0, 1 and 2.
     */
    private int[] durations;

    /**
     * Runs before each test, so every test starts with new tracks, a new receiver and a newly
     * created service.
     */
    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // three short silent tracks; the shadow player is told each one's length, read from the file
        files = new String[3];
        // Track i is written 1000 + 500 * i ms long, so each track has a distinct length.
        durations = new int[3];
        for (int i = 0; i < 3; i++) {
            File wav = writeWav(folder.newFile("track" + i + ".wav"), 1000 + 500 * i);
            files[i] = wav.getAbsolutePath();
            // The length is measured from the file rather than taken from the requested value, so
            // the player and the tests agree on the same number.
            durations[i] = wavMillis(wav);
            // Without this registration the shadow player would not know the source's duration;
            // the 0 is the preparation delay, so preparing finishes without advancing the clock.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]),
                    new ShadowMediaPlayer.MediaInfo(durations[i], 0));
        }
        // The filter covers exactly the five broadcasts the service is expected to send.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioService.BROADCAST_STATE_CHANGED,
                AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
                AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // Intent filter matching requires every category on an intent to appear in the filter, so
        // adding the default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The same START intent is used to build the service and to bind it.
        Intent start = new Intent("com.valvotia.wannaonefullalbum.audio.action.START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder returned by onBind carries a reference to the service; that is the only route
        // the test uses to reach the instance's API.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(start);
        service = (AudioService) binder.serviceRef.get();
    }

    @After
    public void tearDown() {
        // Destroying the service after each test keeps a playing player from carrying over into
        // the next one.
        controller.destroy();
    }

    /**
     * Builds one playlist from the three temporary files, titled One, Two and Three, each of type
     * "file", with null descriptions.
     */
    private Playlist threeTracks() {
        return new Playlist.PlaylistExpander("Test/playlist", "Test")
                .addTracks(files, new String[]{"One", "Two", "Three"}, new String[3],
                        new String[]{"file", "file", "file"})
                .build();
    }

    /**
     * A negative trackIndex means the intent carries no TRACK_INDEX extra, as for pause, next,
     * prev and stop.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.valvotia.wannaonefullalbum.extra.TRACK_INDEX", trackIndex);
        }
        // Every command is sent with start id 1. The idle that follows runs whatever the service
        // posted to the main looper, so its broadcasts are in `received` before the test checks
        // them.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private static void idle() {
        // Runs only tasks already due; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int millisecs) {
        // Moves the main looper's clock forward, running timed tasks such as position updates and
        // end-of-track handling as they fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisecs));
    }

    /** The STATE_CHANGED states received since the last call. */
    private List<String> states() {
        // Only STATE_CHANGED intents are returned, but the clear below drops every kind of
        // broadcast, so the next call sees only newer ones.
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.STATE"));
            }
        }
        received.clear();
        return states;
    }

    @Test
    public void playPauseResumeNextPrevStop() {
        // Before the first PLAY, the test sets the playlist, a start index of 0 and auto-start
        // off.
        Playlist playlist = threeTracks();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoStart(false);

        // The PLAY carries index 1 while startIndex is 0; the checks below expect track 1 ("Two"),
        // so the extra picks the track.
        send(service.getPlayAction(), 1);
        boolean titleSent = false;
        for (Intent intent : received) {
            // Any now-playing broadcast whose text is the title "Two" counts.
            titleSent |= AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(intent.getAction())
                    && "Two".equals(intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.NOW_PLAYING_TEXT"));
        }
        assertTrue(titleSent);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Two", service.getTrackTitle());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(durations[1], service.getDuration());

        // One second into the 1500 ms track "Two", it is still playing, so at least one position
        // broadcast with a positive position is expected.
        idleFor(1000);
        boolean positionSent = false;
        for (Intent intent : received) {
            positionSent |= AudioService.BROADCAST_POSITION_CHANGED.equals(intent.getAction())
                    && intent.getIntExtra("com.valvotia.wannaonefullalbum.extra.SEEK_POSITION", -1) > 0;
        }
        assertTrue(positionSent);
        // Clears the position broadcasts so the next states() check sees only the pause.
        received.clear();

        send(service.getPauseAction(), -1);
        assertEquals(List.of("Paused"), states());
        // PLAY while paused resumes: only "Playing" is broadcast, with no second "Preparing".
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Playing"), states());

        // Moving to a new track goes through preparing again, from index 1 to index 2 ("Three").
        send(service.getNextAction(), -1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Three", service.getTrackTitle());
        send(service.getPrevAction(), -1);
        // Discards the states from PREV unchecked; only the resulting index is asserted.
        states();
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getStopAction(), -1);
        assertEquals(List.of("Stopped"), states());
        assertTrue(service.isStopped());
    }

    @Test
    public void endOfTrackAdvancesByRepeatModeAndOrder() {
        Playlist playlist = threeTracks();
        service.setPlaylist(playlist);

        // OFF: the last track ends playback
        send(service.getPlayAction(), 2);
        // Advancing 10 ms past the last track's 2000 ms takes playback over the end; with repeat
        // OFF it stops.
        idleFor(durations[2] + 10);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // ONE_TRACK: the same track again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // Drops the states from the PLAY itself, so the next check sees only what the end of the
        // track caused.
        states();
        idleFor(durations[0] + 10);
        // When track 0 ends (1000 + 10 ms), preparing and playing start again on the same index.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS: from the last track back to the first
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // Track 2 ends and playback wraps to index 0 and keeps playing.
        idleFor(durations[2] + 10);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // SHUFFLE with OFF: each track once, then stop
        send(service.getStopAction(), -1);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The order is set on the field directly, then shuffle() is called before playback starts.
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.shuffle();
        send(service.getPlayAction(), 1);
        HashSet<Integer> played = new HashSet<>();
        // Each pass records the current index and then advances past that track's length plus 10
        // ms, so the loop follows the shuffled order until playback stops.
        while (service.isPlaying()) {
            played.add(playlist.getCurrentIndex());
            idleFor(durations[playlist.getCurrentIndex()] + 10);
        }
        // Three distinct indexes means every track was played before the stop.
        assertEquals(3, played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableTrackGivesError() {
        // The single track is an "asset" whose file does not exist, so preparing it cannot
        // succeed.
        Playlist playlist = new Playlist.PlaylistExpander("Test/playlist", "Test")
                .addTracks(new String[]{"missing.mp3"}, new String[]{"Missing"}, new String[1],
                        new String[]{"asset"})
                .build();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        String message = null;
        for (Intent intent : received) {
            if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                // Keeps the last error broadcast's message if more than one arrives.
                message = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.ERROR_MESSAGE");
            }
        }
        assertNotNull(message);
        // The message is expected to name the track by its title, "Missing".
        assertTrue(message.contains("Missing"));
        // A failed prepare is expected to end in Stopped rather than staying in Preparing.
        assertEquals(List.of("Preparing", "Stopped"), states());
    }

    /** A PLAY for a playlist the service lacks has the manager load it, then plays the track. */
    @Test
    public void playForAnotherPlaylistWaitsForTheManager() throws Exception {
        Playlist playlist = threeTracks();
        // The playlist is saved first so that the manager's LOAD has a file to read.
        new Playlist.PlaylistLoader(playlist).save(context, "Test_playlist.json");

        // The load intent is wrapped in a PendingIntent below; the service sends it when it lacks
        // the requested playlist.
        Intent load = Audio483045_PlaylistManager.createLoadIntent(context, "Test_playlist.json");
        Intent play = new Intent("com.valvotia.wannaonefullalbum.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.valvotia.wannaonefullalbum.extra.TRACK_INDEX", 2);
        play.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_ID", playlist.id);
        play.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                Audio483045_PlaylistManager.getActionPrefix());
        // The TITLE extra lets the service show the track's title before the playlist is loaded.
        play.putExtra("com.valvotia.wannaonefullalbum.extra.TITLE", "Three");
        play.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        idle();
        // The title is already shown even though the playlist has not been loaded yet.
        assertEquals("Three", service.getTrackTitle());

        // Sending the pending load intent starts the manager service; the shadow application
        // records it as the next started service.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // Runs the manager's LOAD synchronously; the idle after it delivers the manager's result
        // to the waiting player.
        Robolectric.buildIntentService(Audio483045_PlaylistManager.class, sent).create().handleIntent();
        idle();
        // Once loaded, the player holds the saved playlist, is at index 2 from the original PLAY,
        // and is playing.
        assertTrue(service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    /** A silent 8 kHz 8-bit mono WAV of the given length. */
    private static File writeWav(File file, int millisecs) throws IOException {
        // At 8000 one-byte samples per second, each millisecond is 8 bytes; 1500 ms gives 12000
        // data bytes.
        int data = 8 * millisecs;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{'R', 'I', 'F', 'F'});
            // The RIFF chunk size counts everything after this field: the 36 remaining header
            // bytes plus the data.
            le(out, 36 + data, 4);
            out.write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
            // Format chunk size 16, then PCM format 1, one channel, sample rate 8000, byte rate
            // 8000, block align 1 and 8 bits per sample.
            le(out, 16, 4);
            le(out, 1, 2);
            le(out, 1, 2);
            le(out, 8000, 4);
            le(out, 8000, 4);
            le(out, 1, 2);
            le(out, 8, 2);
            out.write(new byte[]{'d', 'a', 't', 'a'});
            le(out, data, 4);
            byte[] silence = new byte[data];
            // In 8-bit PCM, samples are unsigned and 0x80 is the midpoint, so every sample is
            // silence.
            java.util.Arrays.fill(silence, (byte) 0x80);
            out.write(silence);
        }
        return file;
    }

    /**
     * Writes the lowest `bytes` bytes of value, least significant first; write(int) keeps only the
     * low 8 bits of each shift.
     */
    private static void le(FileOutputStream out, int value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    /** The length of a PCM WAV file: data size / byte rate. */
    private static int wavMillis(File file) throws IOException {
        // Assumes the plain 44-byte header that writeWav produces: the byte rate is at offset 28
        // and the data size at offset 40, both little-endian.
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            in.readFully(header);
            // The top byte is widened to long before the shift of 24, so a high bit cannot make
            // the value negative.
            long byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16
                    | (long) (header[31] & 0xff) << 24;
            long data = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16
                    | (long) (header[43] & 0xff) << 24;
            // Multiplying by 1000 before dividing keeps the milliseconds exact: 12000 * 1000 /
            // 8000 = 1500.
            return (int) (data * 1000 / byteRate);
        }
    }
}
