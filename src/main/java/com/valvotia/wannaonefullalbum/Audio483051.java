/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound playback service,
 * sending play, pause, stop, previous and next requests as service intents. The playlist is either
 * built from resource arrays or comes from a playlist manager service that loads, expands and
 * saves it and replies with local broadcasts; PlaylistManagerReceiver applies these and passes the
 * list on to the playback service. Playback broadcasts, a one-second position poll and a blinking
 * time label keep the seek bar, times, title and buttons current. Shuffle and repeat choices live
 * in shared preferences and are copied onto both playlists. Context menu actions cover sharing,
 * ringtone-type sounds, track info and cache downloads.
 */
package com.valvotia.wannaonefullalbum;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class Audio483051 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  private static boolean sInitialised;
  /**
   * Shared helper that isParentReachable asks whether the "material" parent can be reached from
   * this activity.
   */
  private static AndromoActivity.ActivityHelper sParentChecker;
  private int toolbarColor;
  private String statusText;
  /**
   * Set from the binder in playbackConnection and cleared in onDestroy. Binding is asynchronous,
   * so most methods check it for null before sending anything to the service.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Set when the cache connection comes up. While it is null, the cache actions in
   * onContextItemSelected send intents to AudioCacheService instead of calling it directly.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop, so a sync that is still running stops at its next loop check.
   */
  private CacheSyncTask syncTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState and
   * applied again in onPrepareDialog, and it is reset to 0 whenever fresh info is shown.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being looked up while progress dialog 3 is up. It is saved as a
   * parcelable, so a recreated activity starts the lookup again in onPrepareDialog.
   */
  AudioItem pendingTrackItem;
  /**
   * The running lookup task. It is cancelled when dialog 3 is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask pendingTask;
  /**
   * Only compared against a stream uri in isDifferentHtml, and saved and restored across
   * recreation. Because it is volatile, a write made on another thread is visible to the UI thread
   * that reads it.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays call for expansion by the playlist manager. It decides whether
   * onCreate loads a saved list, whether onRestart reloads or re-expands, and whether onStop
   * saves.
   */
  private boolean playlistExpandable;
  private boolean playFirstPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Menu item whose action view shows refresh progress. It is null before the menu exists and when
   * there is no refresh action.
   */
  private MenuItem refreshItem;
  /**
   * Records that a refresh started before refreshItem existed, so that onCreateOptionsMenu can
   * expand the item once it is inflated.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheController cacheController;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resource id of the app label. It is -1 until onCreate resolves it, and it is used for the
   * share text when a track gives no description.
   */
  int appLabel;
  /**
   * pendingType and pendingTrack hold a set-media request while it waits on permission dialogs or
   * the system settings screen; -1 means nothing is pending. pendingType holds the context menu
   * group (1 ringtone, 2 notification, 3 alarm) and also serves as the permission request code.
   */
  private int pendingType;
  private int pendingTrack;
  private PlayerType playerType;
  /**
   * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
   * it.
   */
  private Toast toast;
  /**
   * activeColor and inactiveColor are replaced by applyTheme before any control is tinted. Active
   * is used for the transport controls and texts; inactive is used for shuffle and repeat when
   * they are off.
   */
  private int activeColor;
  private int inactiveColor;
  /**
   * playerBound is true while the playback connection is up. playerBinding is true from the
   * bindService call until onStop unbinds; it keeps onStart from binding a second time while a
   * connection is still pending.
   */
  private boolean playerBound;
  private boolean playerBinding;
  private boolean showRingtone;
  private boolean showNotification;
  private boolean showAlarm;
  private boolean showShareMenu;
  private boolean showShareAction;
  /**
   * The visibility the blinker applies on its next tick. It flips after every tick.
   */
  private boolean blinkOn;
  /**
   * Created while the activity is constructed on the main thread, so the runnables posted to it
   * run on the UI thread even when a background callback posts them.
   */
  private final Handler handler;
  private int displayRotation;
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is used once: whichever
   * of the service connection or updateAdapter first has both a playlist and a service plays it
   * and resets it to -1.
   */
  private int autoPlayTrack;
  private ServiceConnection playbackConnection;
  private ServiceConnection cacheConnection;
  private Blinker blinker;
  /**
   * Polls the service position. See its body for when it stops.
   */
  private Runnable progressUpdater;

  static {
    sInitialised = true;
    sParentChecker = new AndromoActivity.ActivityHelper();
  }

  /**
   * Only sets defaults and builds the callbacks here. Views are looked up later, after the
   * superclass has set the content view.
   */
  public Audio483051() {
    this.appLabel = -1;
    this.pendingType = -1;
    this.pendingTrack = -1;
    this.playerType = PlayerType.STREAM;
    this.toast = null;
    this.activeColor = -536870913;
    this.inactiveColor = -536870913;
    this.playerBound = false;
    this.playerBinding = false;
    this.showRingtone = true;
    this.showNotification = true;
    this.showAlarm = true;
    this.showShareMenu = true;
    this.showShareAction = true;
    this.blinkOn = false;
    this.handler = new Handler();
    this.displayRotation = -1;
    this.autoPlayTrack = -1;
    this.playbackConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        // The service instance is read from the binder's serviceRef. Every later use goes through
        // audioService.
        Audio483051.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
        Audio483051.this.playerBound = true;
        // Refreshes the seek bar, times and buttons now that the service can be queried. If the
        // service is paused on this playlist, the time label starts blinking.
        Audio483051.this.updateControls();
        if(Audio483051.this.audioService != null && Audio483051.this.isPlayingPlaylist() && Audio483051.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          Audio483051.this.startBlink();
        }

        // Reconciles the two playlist copies once the service is bound. If the service already
        // holds a non-empty playlist that matches ours, its instance is adopted, so the list
        // shows the service's current index and state. If the service holds nothing or an empty
        // list, ours is handed over without starting playback. A different non-empty playlist in
        // the service is left untouched.
        if(Audio483051.this.playlist != null && Audio483051.this.audioService != null) {
          Playlist servicePlaylist = Audio483051.this.audioService.getPlaylist();
          if(servicePlaylist != null && servicePlaylist.size() != 0) {
            if(Audio483051.this.playlist.matches(servicePlaylist)) {
              Audio483051.this.playlist = servicePlaylist;
              Audio483051.this.audioService.startIndex = 0;
              Audio483051.this.audioService.setAutoStart(false);
              PlaylistAdapter adapter = (PlaylistAdapter)Audio483051.this.recyclerView.getAdapter();
              if(adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          } else {
            Audio483051.this.audioService.setPlaylist(Audio483051.this.playlist);
            Audio483051.this.audioService.startIndex = 0;
            Audio483051.this.audioService.setAutoStart(false);
          }

          // A pending launch track takes precedence over playFirstPending. Both are cleared, so a
          // later updateAdapter does not start playback a second time.
          if(Audio483051.this.autoPlayTrack >= 0) {
            Audio483051.this.playTrack(Audio483051.this.autoPlayTrack);
            Audio483051.this.autoPlayTrack = -1;
            Audio483051.this.playFirstPending = false;
          } else if(Audio483051.this.playFirstPending) {
            Audio483051.this.playTrack(0);
            Audio483051.this.playFirstPending = false;
          }
        }

        // Icons come from the stored preferences, not from the service.
        Audio483051.this.updateModeIcons();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        Audio483051.this.playerBound = false;
      }
    };
    this.cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        // As soon as the cache service connects, it is pointed at its data file and asked to
        // prefetch this activity's cache file.
        Audio483051.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
        Audio483051.this.cacheBound = true;
        Audio483051.this.cacheService.selectFile("audio_cache.dat");
        Audio483051.this.cacheService.prefetchCache("Audio483051_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
        Audio483051.this.cacheBound = false;
        // The controller is dropped along with the connection.
        Audio483051.this.cacheController = null;
      }
    };
    // Toggles the current time label while playback is paused.
    this.blinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
        if(Audio483051.this.currentTimeView != null) {
          // INVISIBLE, not GONE, so the label keeps its space while hidden
          // and the layout does not shift on each tick.
          Audio483051.this.currentTimeView.setVisibility(Audio483051.this.blinkOn?View.VISIBLE:View.INVISIBLE);
          Audio483051.this.blinkOn = !Audio483051.this.blinkOn;
        }

      }
    });
    // Reposts itself one second later only while the service reports playing, so the poll stops on
    // its own after a pause or stop. updateControls posts it again when playback is running.
    this.progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if(Audio483051.this.audioService != null) {
          if(Audio483051.this.seekBar != null) {
            int position = Audio483051.this.audioService.getPosition();
            // -1 means the service has no position, so the label shows "0:00".
            if(position != -1) {
              Audio483051.this.seekBar.setProgress(position);
              Audio483051.this.setCurrentTime(TimeFormatter.format(position));
            } else {
              Audio483051.this.seekBar.setProgress(position);
              Audio483051.this.setCurrentTime("0:00");
            }

            if(Audio483051.this.audioService.isPlaying()) {
              Audio483051.this.seekBar.postDelayed(Audio483051.this.progressUpdater, 1000L);
            }

          }
        }
      }
    };
  }

  /**
   * Builds the share text for one track. Artist, album and year go in parentheses after the title,
   * in that order, skipping empty ones: title "T", artist "A", album "B" and no year give "T (A,
   * B)". A shareable link is appended after a space. With no title the uri is used alone; with
   * neither, the description is empty. A non-empty one is wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item) {
    String description = "";
    if(item != null) {
      String title = item.title;
      if(title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parentheses are added only when at least one of artist, album and year is non-empty, so
        // a bare title stays unchanged.
        if(hasArtist || hasAlbum || hasYear) {
          title = title + " (";
          if(hasArtist) {
            title = title + artist;
            if(hasAlbum) {
              title = title + ", " + album;
            }

            if(hasYear) {
              title = title + ", " + year;
            }
          } else if(hasAlbum) {
            title = title + album;
            if(hasYear) {
              title = title + ", " + year;
            }
          } else if(hasYear) {
            title = title + year;
          }

          title = title + ")";
        }

        // Only streams get their url appended, after a space when there is a title.
        if(item.isStream()) {
          description = (title.length() > 0 ? title + " " : title) + item.url;
        } else {
          description = title;
        }
      } else if(item.url != null && item.url.length() > 0) {
        description = item.url;
      }
    }

    return description.length() > 0 ? this.getString(R.string.listening_to, description) : description;
  }

  /**
   * Carries out a ringtone, notification or alarm request once write-storage permission is
   * confirmed. If the permission is already granted, setMedia runs at once and the pending values
   * are cleared. Otherwise the request waits in pendingType and pendingTrack, and
   * onRequestPermissionsResult finishes it.
   */
  private void requestSetMedia(int type, int trackIndex) {
    this.pendingType = type;
    this.pendingTrack = trackIndex;
    // Without PERMISSION_GRANTED, storage writes still need the runtime grant.
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When the platform says a rationale should be shown, the request is explained in a confirm
      // dialog first, and the system prompt opens only from its OK button.
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Only the positive button keeps the pending values, because the permission result
            // still needs pendingTrack.
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
              Audio483051.this.pendingType = -1;
              Audio483051.this.pendingTrack = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              // The code is pendingType, which was set to type at the start, so the result handler
              // can tell which sound to set.
              ActivityCompat.requestPermissions(Audio483051.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio483051.this.pendingType);
              break;
            default:
              Audio483051.this.pendingType = -1;
              Audio483051.this.pendingTrack = -1;
            }

          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio483051.this.pendingType = -1;
            Audio483051.this.pendingTrack = -1;
          }
        });
      } else {
        // No rationale needed: the system prompt is shown directly with the type as request code.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      }
    } else {
      // Context menu types map to setMedia types: 1 stays 1 (ringtone), 2 stays 2 (notification)
      // and 3 becomes 4 (alarm), which are the values getTypeName accepts.
      switch(type) {
      case 1:
        this.setMedia(trackIndex, 1);
        break;
      case 2:
        this.setMedia(trackIndex, 2);
        break;
      case 3:
        this.setMedia(trackIndex, 4);
        break;
      default:
        break;
      }

      this.pendingType = -1;
      this.pendingTrack = -1;
    }

  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist. maxAge is in milliseconds.
   * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
   * PlaylistManagerReceiver, and the latter starts expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent loadIntent = new Intent("com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager.action.LOAD", null, this, Audio483051_PlaylistManager.class);
    loadIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", "Audio483051_playlist.json");
    loadIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(loadIntent);
  }

  /**
   * Fills the fields that onPrepareDialog shows. ListenerStats.empty() is compared by identity
   * and counts as no metadata. With a song title present, the dialog title becomes the item title,
   * a blank line, then the song title. Artist, album and year are always blanked, which hides
   * their sections in the dialog.
   */
  private void setTrackInfoFields(AudioItem item, ListenerStats shoutcast) {
    String shoutcastInfo;
    if(shoutcast != null && shoutcast != ListenerStats.empty()) {
      String newline = System.getProperty("line.separator");
      this.trackInfoTitle = shoutcast.getName().length() > 0?(item.title + newline + newline + shoutcast.getName()):item.title;
      // Builds five lines: online or offline status, current and unique listeners, peak listeners,
      // maximum listeners and bitrate.
      shoutcastInfo = this.getString(shoutcast.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newline
          + this.getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + newline
          + this.getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + newline
          + this.getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + newline
          + this.getString(R.string.metadata_bitrate, shoutcast.bitrate);
    } else {
      this.trackInfoTitle = item.title;
      shoutcastInfo = "";
    }

    this.trackInfoShoutcast = shoutcastInfo;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Clears the pending lookup, then does the dialog work in a posted runnable so it runs on the UI
   * thread even when a task callback calls this. Inside, progress dialog 3 is removed first, and
   * the fields are filled before showDialog(2), because onPrepareDialog reads them when the dialog
   * shows.
   */
  void showTrackInfo(final AudioItem item, final ListenerStats shoutcast) {
    this.pendingTask = null;
    this.pendingTrackItem = null;
    if(this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio483051.this.removeDialog(3);
          Audio483051.this.setTrackInfoFields(item, shoutcast);
          Audio483051.this.trackInfoScrollY = 0;
          Audio483051.this.showingTrackInfo = true;
          Audio483051.this.showDialog(2);
          Audio483051.this.isDifferentHtml(item.url);
        }
      });
    }
  }

  /**
   * Called by the track-info callbacks once dialog 3 is gone: the lookup has ended, so its item
   * is no longer stored as pending by onSaveInstanceState.
   */
  static void clearTrackInfoDialog(Audio483051 owner) {
    owner.pendingTrackItem = null;
  }

  /**
   * Called once the callbacks have set the fields: new fields open at the top, as in
   * showTrackInfo.
   */
  static void updateTrackInfoFields(Audio483051 owner) {
    owner.trackInfoScrollY = 0;
  }

  /**
   * Drops the finished lookup task before dialog 2 shows, so onDestroy has nothing to cancel.
   */
  static void prepareTrackInfoDialog(Audio483051 owner) {
    owner.pendingTask = null;
  }

  /**
   * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other value restore
   * the plain shuffle drawable tinted inactive.
   */
  private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
    ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(button != null) {
      switch(mode) {
      case SHUFFLE:
        button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        return;
      case SEQUENTIAL:
        button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      default:
        button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
    }
  }

  /**
   * Applies the order to the activity's playlist and to the service's copy, updates the icon,
   * stores the choice and shows the toast if one is given. Callers from the options menu pass
   * null, so no toast appears.
   */
  private void setPlaylistOrder(Playlist.PlaylistOrder order, String toastMsg) {
    if(this.playlist != null) {
      this.playlist.order = order;
      if(order == Playlist.PlaylistOrder.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if(this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }

    // The service copy always takes the new order field. It is shuffled on its own only when there
    // is no activity playlist or its content differs from the activity's.
    if(servicePlaylist != null) {
      servicePlaylist.order = order;
      if(order == Playlist.PlaylistOrder.SHUFFLE) {
        if(this.playlist == null) {
          servicePlaylist.shuffle();
        } else if(!servicePlaylist.sameContentAs(this.playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }

    this.updateShuffleIcon(order);
    SharedPreferences p = this.getPrefs();
    if(p != null) {
      SharedPreferences.Editor ed = p.edit();
      if(ed != null) {
        // Stored under the enum name, which getShuffleMode reads back with valueOf. commit writes
        // synchronously, so the next read sees the value.
        ed.putString("PLAYLIST_MODE", order.name());
        ed.commit();
      }
    }

    if(toastMsg != null && toastMsg.length() > 0) {
      this.showToast(toastMsg);
    }

  }

  /**
   * OFF shows the plain repeat icon tinted inactive, ONE_TRACK shows the repeat-one icon tinted
   * active, and ALL_TRACKS shows the plain icon tinted active. The default case tints and returns
   * by itself.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(imageView != null) {
      int color;
      switch(mode) {
      case OFF:
        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK:
        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.activeColor;
        break;
      case ALL_TRACKS:
        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.activeColor;
        break;
      default:
        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Same steps as setPlaylistOrder, but the mode is also pushed into the service through its
   * setter and stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if(this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    this.updateRepeatIcon(repeatMode);
    SharedPreferences p = this.getPrefs();
    if(p != null) {
      SharedPreferences.Editor ed = p.edit();
      if(ed != null) {
        ed.putString("REPEAT_MODE", repeatMode.name());
        ed.commit();
      }
    }

    if(toastMsg != null && toastMsg.length() > 0) {
      this.showToast(toastMsg);
    }

  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument. The cancel
   * listener covers dismissal by back press or outside touch, so every exit path can clear pending
   * state.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonListener)
        .setNegativeButton(android.R.string.cancel, buttonListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while playing and the service holds
   * this activity's playlist, so playback of another list leaves the play button showing. The
   * buttons are looked up when first needed.
   */
  private void updatePlayPause(boolean playing) {
    boolean showPause = playing && this.isPlayingPlaylist();
    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      if(showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      if(showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * False while the cache service is unbound or the name is null or empty. Otherwise the cache
   * service resolves the full path and the file system is checked.
   */
  private boolean isCachedFileExists(String fileName) {
    return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
  }

  /**
   * True for a non-null uri that differs from lastBadHtml. A null lastBadHtml makes any non-null uri
   * count as different.
   */
  private boolean isDifferentHtml(String url) {
    return url != null && !url.equals(this.lastBadHtml);
  }

  /**
   * Explains the need, then opens the system screen for changing system settings for this app with
   * request code 50. onActivityResult picks the request up from pendingType and pendingTrack when
   * the user returns.
   */
  private void requestWriteSettings(int type, int trackIndex) {
    this.pendingType = type;
    this.pendingTrack = trackIndex;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
        case DialogInterface.BUTTON_NEGATIVE:
          Audio483051.this.pendingType = -1;
          Audio483051.this.pendingTrack = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.valvotia.wannaonefullalbum"));
          Audio483051.this.startActivityForResult(intent, 50);
          break;
        default:
          Audio483051.this.pendingType = -1;
          Audio483051.this.pendingTrack = -1;
        }

      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio483051.this.pendingType = -1;
        Audio483051.this.pendingTrack = -1;
      }
    });
  }

  // Hands the freshly loaded playlist to the service, keeping the service's current track.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if(this.audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = this.audioService.getPlaylist();
      if(currentPlaylist != null) {
        // When the service's playlist is another list than this activity's, the new list is handed
        // over only if it matches the service's. In that case the current index is carried across
        // so the service keeps its track.
        if(!currentPlaylist.isEqualTo(this.playlist)) {
          if(!currentPlaylist.matches(newPlaylist)) {
            return;
          }

          // The service list's own index is trusted only if it points at the item the service is
          // playing. Otherwise the item is searched in the new list by identity, then by url. For
          // example, if the service plays the item that sits at index 5 in the new list, index
          // becomes 5. A -1 result fails isValidIndex and leaves the new list's index unchanged.
          int index = currentPlaylist.getCurrentIndex();
          if(index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if(index == -1) {
                index = newPlaylist.indexOfUrl(currentItem.url);
              }
            } else {
              index = -1;
            }
          }

          if(newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new list takes over the service's playback state, so its rows show the state the
        // service is in.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }

      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      if(this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }

  }

  /**
   * -1 means no swatch color has arrived yet. The toolbar theme's text color is then used, and if
   * that theme attribute is missing, activeColor keeps its previous value. inactiveColor is
   * derived from activeColor through the toolbar theme, or equals it when there is no theme.
   */
  private void applyTheme(int swatchColor) {
    if(swatchColor == -1) {
      int toolbarTheme = ThemeUtils.resolveAttrRes(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
        swatchColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, toolbarTheme));
        this.activeColor = swatchColor;
      }
    } else {
      this.activeColor = swatchColor;
    }

    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeUtils.resolveAttrRes(this, R.attr.toolbar_theme);
    if(toolbarTheme != 0) {
      this.inactiveColor = ThemeUtils.getActiveTint(ThemeUtils.resolveStyle(this, toolbarTheme), this.activeColor);
    }

    ImageView playView = (ImageView)this.findViewById(R.id.play);
    if(playView != null) {
      playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
    if(pauseView != null) {
      pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView)this.findViewById(R.id.track_title);
    if(titleView != null) {
      titleView.setTextColor(this.activeColor);
    }

    TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
    if(currentTimeView != null) {
      currentTimeView.setTextColor(this.activeColor);
    }

    ImageView prevView = (ImageView)this.findViewById(R.id.prev);
    if(prevView != null) {
      prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextView = (ImageView)this.findViewById(R.id.next);
    if(nextView != null) {
      nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat start out inactive. updateModeIcons tints them active when their mode is
    // on.
    ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if(shuffleIcon != null) {
      shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(repeatIcon != null) {
      repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
    if(totalTimeView != null) {
      totalTimeView.setTextColor(this.activeColor);
    }

  }

  /**
   * Checks, in order, that external storage is mounted, that there is a playlist and a valid item,
   * that the item is not live, and that a ringtone (type 1) has a phone radio. Each failure shows
   * a long toast. On success SetRingtoneService receives the item, the playlist folder and the
   * type, and SetRingtoneReceiver gets its result broadcast.
   */
  private void setMedia(int trackIndex, int type) {
    if("mounted".equals(Environment.getExternalStorageState())) {
      if(this.playlist != null) {
        AudioItem item = null;
        if(this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        }

        if(item != null) {
          if(item.source.isLive()) {
            // getTypeName accepts only 1, 2 and 4, so this message and the no-storage one need one
            // of those types.
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
          } else if(!this.hasPhoneRadio() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.valvotia.wannaonefullalbum.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.valvotia.wannaonefullalbum.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            setRingtoneIntent.putExtra("com.valvotia.wannaonefullalbum.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(setRingtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
    }

  }

  private void setTotalTime(String timeStr) {
    if(this.totalTimeView == null) {
      this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
    }

    if(this.totalTimeView != null) {
      this.totalTimeView.setText(timeStr);
    }

  }

  /**
   * Updates the selected index even when playback cannot start, and sends nothing while the
   * service is unbound. startService keeps playback going after the activity unbinds. Binding
   * is requested only when not already bound.
   */
  private void playTrack(int trackIndex) {
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    // The item is read through the adapter, so nothing plays until updateAdapter has installed
    // one, though the playlist index above is already moved.
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem item = null;
    if(adapter != null) {
      item = adapter.getItem(trackIndex);
    }

    if(item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoStart(false);
      // The play action comes from the service itself, and the track index travels as an extra.
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.valvotia.wannaonefullalbum.extra.TRACK_INDEX", trackIndex);
      this.startService(intent);
      // Clearing the cached view makes updateControls treat the title as missing and take the new
      // track's title from the service.
      this.titleView = null;
      if(!this.playerBound) {
        this.playerBinding = true;
        this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        this.updateControls();
      }

    }
  }

  private void setCurrentTime(String timeStr) {
    if(this.currentTimeView == null) {
      this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    }

    if(this.currentTimeView != null) {
      this.currentTimeView.setText(timeStr);
    }

  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps 1, 2 and 4 to the ringtone, notification and alarm names; any other value throws
   * IllegalArgumentException.
   */
  private String getTypeName(int type) {
    int typeResId;
    switch(type) {
    case 1:
      typeResId = R.string.ringtone;
      break;
    case 2:
      typeResId = R.string.notification_sound;
      break;
    case 4:
      typeResId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return this.getString(typeResId);
  }

  private void setTrackTitle(String title) {
    // statusText keeps the last title even when the view is missing. It is saved and restored, and
    // callers compare it with the no_track string to decide whether to replace it.
    this.statusText = title;
    if(this.titleView == null) {
      this.titleView = (TextView)this.findViewById(R.id.track_title);
    }

    if(this.titleView != null) {
      this.titleView.setText(title);
    }

  }

  /**
   * Describes the playlist to expand (id, automatic mode, current shuffle and repeat, owning
   * class) and stores it as the manager's current playlist before the EXPAND intent is sent. The
   * intent carries the ids of the track resource arrays. The manager saves the result to the JSON
   * file after expanding and answers with PLAYLIST_EXPANDED. Refresh progress starts at once.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio483051_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Audio483051/playlist_915073_495624_483051";
    playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistExpander.order = this.getShuffleMode();
    playlistExpander.repeatMode = this.getRepeatMode();
    playlistExpander.className = this.getClass().getName();
    Audio483051_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    expandIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483051_track_files);
    expandIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483051_track_titles);
    expandIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483051_track_descriptions);
    expandIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483051_track_types);
    expandIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", "Audio483051_playlist.json");
    expandIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(expandIntent);
    this.startRefresh();
  }

  /**
   * Creates the adapter the first time and otherwise swaps in the current playlist. It then
   * scrolls to the row stored by savePosition, and consumes any pending auto-play.
   */
  private void updateAdapter() {
    if(this.recyclerView != null) {
      if(this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio483051));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      // These are the activity's own preferences, separate from the shared file used by getPrefs
      // for the modes.
      SharedPreferences p = this.getPreferences(Context.MODE_PRIVATE);
      if(p != null) {
        int listIndex = p.getInt("listIndex", 0);
        if(this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }

      if(this.playlist != null && this.audioService != null) {
        if(this.autoPlayTrack >= 0) {
          boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
          // && binds tighter than ||, so playback starts when the service is stopped, or when it
          // is paused on a different playlist. If the service is paused on this same playlist,
          // nothing restarts, yet the request is still cleared below.
          if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
            this.playTrack(this.autoPlayTrack);
          }

          this.autoPlayTrack = -1;
          this.playFirstPending = false;
        } else if(this.playFirstPending) {
          boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
          if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
            this.playTrack(0);
          }

          this.playFirstPending = false;
        }
      }

    }
  }

  /**
   * One preference file holds the shuffle and repeat modes.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.valvotia.wannaonefullalbum.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences p = this.getPrefs();
    if(p != null) {
      // The stored name defaults to OFF, so a non-null preference file always yields a mode, and
      // valueOf throws on an unknown name. The fallbacks below apply only when getPrefs returns
      // null.
      repeatMode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if(repeatMode == null) {
      if(this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if(this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  private Playlist.PlaylistOrder getShuffleMode() {
    Playlist.PlaylistOrder order = null;
    SharedPreferences p = this.getPrefs();
    if(p != null) {
      // Same pattern as getRepeatMode, with SEQUENTIAL as the default name.
      order = Playlist.PlaylistOrder.valueOf(p.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
    }

    if(order == null) {
      if(this.playlist != null) {
        order = this.playlist.order;
      } else if(this.audioService != null) {
        order = this.audioService.getPlaylistOrder();
      } else {
        order = Playlist.PlaylistOrder.SEQUENTIAL;
      }
    }

    return order;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, for updateAdapter to
   * scroll back to. It also stores the playlist's playback state name and current index.
   */
  private void savePosition() {
    if(this.layoutManager != null) {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if(position == RecyclerView.NO_POSITION) {
        position = 0;
      }

      SharedPreferences p = this.getPreferences(Context.MODE_PRIVATE);
      if(p != null) {
        SharedPreferences.Editor ed = p.edit();
        if(ed != null) {
          ed.putInt("listIndex", position);
          if(this.playlist != null) {
            ed.putString("playerState", this.playlist.playbackState.name());
            ed.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          ed.commit();
        }
      }
    }

  }

  /**
   * Gates most of the playback UI. True only when the bound service holds a playlist that matches
   * as this activity's.
   */
  private boolean isPlayingPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
  }

  /**
   * Before Android 6.0 the permission to change system settings is granted at install time, so no
   * runtime check exists there.
   */
  private boolean canWriteSettings() {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * A missing TelephonyManager counts as having a radio.
   */
  private boolean hasPhoneRadio() {
    TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * If the menu item exists, its action view is expanded now. Otherwise the request is remembered,
   * and onCreateOptionsMenu expands the item when it is created.
   */
  private void startRefresh() {
    boolean refreshing = true;
    if(this.refreshItem != null) {
      MenuItemCompat.expandActionView(this.refreshItem);
      refreshing = false;
    }

    this.startProgressWhenReady = refreshing;
  }

  private void resetSeekBar() {
    if(this.seekBar == null) {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    }

    if(this.seekBar != null) {
      this.seekBar.setProgress(0);
    }

    this.setCurrentTime("0:00");
  }

  /**
   * Also clears the deferred request, so a menu created later does not show progress.
   */
  private void stopRefresh() {
    if(this.refreshItem != null) {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }

    this.startProgressWhenReady = false;
  }

  /**
   * The seek bar is looked up again on every call because onStop drops it. When the service holds
   * this playlist, the controls are enabled and filled from the service; otherwise they are reset
   * and show no_track.
   */
  private void updateControls() {
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if(this.seekBar != null) {
      if(this.audioService != null && this.isPlayingPlaylist()) {
        this.seekBar.setEnabled(true);
        if(this.audioService.hasTrack()) {
          // The seek bar range is the track duration, so progress values are positions in the same
          // unit that getPosition and seekTo use.
          this.seekBar.setMax(this.audioService.getDuration());
          // The service title replaces the shown one only when no title is set or it still reads
          // no_track, so a now-playing text from a broadcast is not overwritten.
          if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
            this.setTrackTitle(this.audioService.getTrackTitle());
          }

          int millis = this.audioService.getPosition();
          String timeStr;
          if(millis != -1) {
            this.seekBar.setProgress(millis);
            timeStr = TimeFormatter.format(millis);
          } else {
            this.seekBar.setProgress(0);
            timeStr = "0:00";
          }

          this.setCurrentTime(timeStr);
          millis = this.audioService.getDuration();
          if(millis != -1) {
            timeStr = TimeFormatter.format(millis);
          } else {
            timeStr = "0:00";
          }

          this.setTotalTime(timeStr);
          if(this.audioService.isPlaying()) {
            // Starts the one-second poll. The poll keeps itself going for as long as playback
            // runs.
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, so the poll's own setProgress calls do not feed back into the
            // service.
            if(fromUser && Audio483051.this.audioService != null) {
              if(Audio483051.this.isPlayingPlaylist()) {
                Audio483051.this.audioService.seekTo(progress);
              }

              Audio483051.this.setCurrentTime(TimeFormatter.format(progress));
            }

          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        this.updatePlayPause(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPause(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if(adapter != null) {
          // Rows redraw so that none of them still shows a playing state.
          adapter.notifyDataSetChanged();
        }
      }

    }
  }

  /**
   * The playlist is set on the manager before SAVE is sent, because the intent carries only the
   * file name.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager.action.SAVE", null, this, Audio483051_PlaylistManager.class);
    saveIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", "Audio483051_playlist.json");
    Audio483051_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(saveIntent);
  }

  private void startBlink() {
    if(this.blinker != null) {
      this.blinker.start();
    }
  }

  /**
   * Forces the label visible so a stop in the middle of a blink does not leave it hidden. Nothing
   * happens until the label has been looked up.
   */
  private void stopBlink() {
    if(this.blinker != null && this.currentTimeView != null) {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIcons() {
    this.updateShuffleIcon(this.getShuffleMode());
    this.updateRepeatIcon(this.getRepeatMode());
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as a row no longer bound to the adapter, are ignored.
    if(position >= 0) {
      this.playTrack(position);
      getEventName();
      this.getActivityTitleForAnalytics();
    }
  }

  /**
   * Each item's id is the row position, which onContextItemSelected reads back. The group says the
   * action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also
   * needs a phone radio, the info entry needs a non-null item, and an invalid position leaves the
   * menu empty.
   */
  @Override
  public void populateContextMenu(ContextMenu menu, int position) {
    if(this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if(item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if(this.showRingtone && this.hasPhoneRadio()) {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }

      if(this.showNotification) {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }

      if(this.showAlarm) {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if(this.showShareMenu) {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }

  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio483051_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates the reachability check to the shared helper.
    return sParentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code used by requestWriteSettings. If the permission is now held and a
    // request is still pending, the request moves on to the storage-permission step. If not, it is
    // dropped.
    if(requestCode == 50) {
      if(this.canWriteSettings()) {
        if(this.pendingType != -1 && this.pendingTrack != -1) {
          this.requestSetMedia(this.pendingType, this.pendingTrack);
        }
      } else {
        this.pendingType = -1;
        this.pendingTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if(v != null) {
      int id = v.getId();
      if(id == R.id.play) {
        // Play hands this playlist to the service and starts at its current index, or 0 without a
        // playlist. Nothing is sent while the service is unbound.
        if(this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.valvotia.wannaonefullalbum.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
          intent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          getEventName();
          this.getActivityTitleForAnalytics();
        }
      } else {
        Intent service;
        if(id == R.id.pause) {
          if(this.audioService != null) {
            service = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(service);
          }
        } else if(id == R.id.stop) {
          if(this.audioService != null) {
            service = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(service);
          }
        } else if(id == R.id.prev) {
          // When the service holds this playlist, previous and next go to the service. Otherwise
          // only the local selection moves, and the rows redraw to show it.
          if(this.isPlayingPlaylist()) {
            service = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
            this.startService(service);
          } else if(this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else if(id == R.id.next) {
          if(this.isPlayingPlaylist()) {
            service = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
            this.startService(service);
          } else if(this.playlist != null) {
            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else if(id == R.id.indicator_shuffle) {
          // The shuffle icon toggles between SEQUENTIAL and SHUFFLE, reading the current value
          // from preferences.
          Playlist.PlaylistOrder order = this.getShuffleMode();
          if(order == Playlist.PlaylistOrder.SEQUENTIAL) {
            this.setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
          } else {
            this.setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
          }
        } else if(id == R.id.indicator_repeat) {
          Playlist.RepeatMode mode = this.getRepeatMode();
          // The repeat icon cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
          // toast for each step.
          switch(mode) {
          case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
          default:
            break;
          }
        }
      }

    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track position set in populateContextMenu. A value of -1 means the
    // item carries no position, so it goes to the superclass.
    int trackIndex = item.getItemId();
    if(trackIndex == -1) {
      return super.onContextItemSelected(item);
    }

    Intent trackIntent;
    AudioItem audioItem;
    // Groups 1 to 4 and 6 match the entries populateContextMenu adds. The cache and playback
    // groups 11 to 19 are handled here as well, and any other group goes to the superclass.
    switch(item.getGroupId()) {
    case 1:
      if(this.showRingtone) {
        // Setting a sound takes two steps. Without the system-settings permission the user is sent
        // to grant it first, and onActivityResult resumes the request. With it, requestSetMedia
        // goes straight to the storage-permission check.
        if(this.canWriteSettings()) {
          this.requestSetMedia(1, trackIndex);
        } else {
          this.requestWriteSettings(1, trackIndex);
        }
      }
      break;
    case 2:
      if(this.showNotification) {
        if(this.canWriteSettings()) {
          this.requestSetMedia(2, trackIndex);
        } else {
          this.requestWriteSettings(2, trackIndex);
        }
      }
      break;
    case 3:
      if(this.showAlarm) {
        if(this.canWriteSettings()) {
          this.requestSetMedia(3, trackIndex);
        } else {
          this.requestWriteSettings(3, trackIndex);
        }
      }
      break;
    case 4:
      if(this.showShareMenu) {
        trackIntent = null;
        if(this.playlist != null) {
          audioItem = this.playlist.getItem(trackIndex);
          if(audioItem != null) {
            String shareBody = this.describeItem(audioItem);
            // An item that yields no description is shared as "listening to" the app label.
            if(shareBody.length() == 0) {
              shareBody = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabel));
            }

            trackIntent = new Intent("android.intent.action.SEND");
            trackIntent.setType("text/plain");
            trackIntent.putExtra("android.intent.extra.TEXT", shareBody);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if(trackIntent != null) {
          this.startActivity(trackIntent);
        }
      }
      break;
    case 6:
      if(this.playlist != null) {
        audioItem = this.playlist.getItem(trackIndex);
        if(audioItem != null) {
          audioItem.source.isLive();
          // The item is stored before showDialog(3), because onPrepareDialog reads it to start the
          // lookup.
          this.pendingTrackItem = audioItem;
          this.showDialog(3);
        }
      }
      break;
    case 11:
      if(this.playlist != null) {
        audioItem = this.playlist.getItem(trackIndex);
        // Group 11 downloads the track and hands the cache service a PendingIntent that asks the
        // playback service to play it. The intent carries the track index, the playlist id and
        // manager prefix, the title, and a second PendingIntent that loads the saved playlist
        // file, so the play request has what it needs to rebuild the list.
        if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
          // Each PendingIntent gets its own request code from RequestCodes, so it is not matched
          // against an earlier one and reused with its old extras.
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = this.playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.valvotia.wannaonefullalbum.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE", 0);
          if(currentPlaylist != null) {
            playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_ID", currentPlaylist.id);
          }

          playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio483051_PlaylistManager.getActionPrefix());
          if(title != null && !title.isEmpty()) {
            playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.TITLE", title);
          }

          Intent loadIntent = Audio483051_PlaylistManager.createLoadIntent(this, "Audio483051_playlist.json");
          playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          // If no PendingIntent can be made, a toast reports it and the menu event still counts as
          // handled.
          if(autoplayIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }

          // A bound cache service is called directly. Otherwise a DOWNLOAD intent carries the same
          // url and autoplay intent.
          if(this.cacheService != null) {
            this.cacheService.enqueueDownload(audioItem.url, false, true, autoplayIntent);
          } else {
            trackIntent = new Intent("com.valvotia.wannaonefullalbum.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            trackIntent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI", audioItem.url);
            trackIntent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY", true);
            trackIntent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
            this.startService(trackIntent);
          }

          getEventName();
          this.getActivityTitleForAnalytics();
        }
      }
      break;
    case 12:
      if(this.playlist != null) {
        audioItem = this.playlist.getItem(trackIndex);
        // Group 12 downloads without autoplay. Live and non-cacheable items are skipped, as in
        // group 11.
        if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
          if(this.cacheService != null) {
            this.cacheService.download(audioItem.url);
          } else {
            trackIntent = new Intent("com.valvotia.wannaonefullalbum.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            trackIntent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI", audioItem.url);
            trackIntent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY", false);
            this.startService(trackIntent);
          }
        }
      }
      break;
    case 13:
      // Cancelling needs the bound cache service; there is no intent fallback for it.
      if(this.playlist != null && this.cacheService != null) {
        audioItem = this.playlist.getItem(trackIndex);
        if(audioItem != null) {
          this.cacheService.cancelDownload(audioItem.url);
        }
      }
      break;
    case 14:
    case 15:
      this.playTrack(trackIndex);
      getEventName();
      this.getActivityTitleForAnalytics();
      break;
    case 16:
      // Pause and stop act only when this row is the current track of the playlist the service
      // holds, so they cannot stop another list's playback from here.
      if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
        this.audioService.startIndex = 0;
        this.audioService.setAutoStart(false);
        trackIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        this.startService(trackIntent);
      }
      break;
    case 17:
      if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
        this.audioService.startIndex = 0;
        this.audioService.setAutoStart(false);
        trackIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        this.startService(trackIntent);
      }
      break;
    case 18:
      // Resetting progress on the playing row also seeks the service to 0. For any other row only
      // the cache progress is cleared, which needs the cache service. The rows redraw only when
      // something was reset.
      if(this.audioService != null && this.playlist != null) {
        boolean reset = false;
        if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
          this.audioService.startIndex = 0;
          this.audioService.setAutoStart(false);
          this.audioService.seekTo(0);
          if(this.cacheService != null) {
            this.cacheService.setItemProgress(this.playlist.getUrl(trackIndex), 0);
          }

          reset = true;
        } else if(this.cacheService != null) {
          this.cacheService.setItemProgress(this.playlist.getUrl(trackIndex), 0);
          reset = true;
        }

        if(reset) {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19:
      if(this.playlist != null) {
        audioItem = this.playlist.getItem(trackIndex);
        if(audioItem != null) {
          if(this.cacheService != null) {
            // Deletion goes to the cache service directly, or through a DELETE intent while it is
            // unbound.
            this.cacheService.deleteCache(audioItem.url);
          } else {
            trackIntent = new Intent("com.valvotia.wannaonefullalbum.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            trackIntent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI", audioItem.url);
            this.startService(trackIntent);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio483051_activity_title);
    // The controls stub is inflated into place, and hidden if inflation gives no view.
    ViewStub controls = (ViewStub)this.findViewById(R.id.music_controls);
    if(controls != null) {
      controls.setLayoutResource(R.layout.music_controls);
      // The inflated controls keep the id from their own layout.
      controls.setInflatedId(View.NO_ID);
      View musicControlsForm = controls.inflate();
      if(musicControlsForm == null) {
        controls.setVisibility(View.GONE);
      }
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
    if(prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
    if(nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if(repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The layout manager is kept in a field because savePosition and updateAdapter use it to read
    // and set the scroll position.
    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if(this.appLabel == -1) {
      this.appLabel = AppLabels.getLabelRes(this);
    }

    boolean restoringTrackInfo = false;
    if(savedInstanceState != null) {
      // Track info is being restored when the info dialog was showing or a lookup was pending at
      // save time.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if(this.pendingTrackItem != null) {
        restoringTrackInfo = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent startIntent = this.getIntent();
    if(startIntent != null) {
      this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }

    this.playFirstPending = false;
    // Only when the manager is not already loading does this start one. An expandable list is
    // loaded from the saved file and gets the refresh action; any other list is built from the
    // resource arrays here and shown at once.
    if(!Audio483051_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio483051_track_types, R.array.Audio483051_track_files);
      if(this.playlistExpandable) {
        this.needRefreshAction = true;
        // A saved playlist older than one day is reloaded, unless track info is being restored.
        this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo?86400000L:0L);
      } else {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio483051/playlist_915073_495624_483051";
        Playlist.PlaylistExpander tracksExpander = playlistExpander.withResources(this, R.array.Audio483051_track_files, R.array.Audio483051_track_titles, R.array.Audio483051_track_descriptions, R.array.Audio483051_track_types);
        tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracksExpander.order = this.getShuffleMode();
        tracksExpander.repeatMode = this.getRepeatMode();
        tracksExpander.className = this.getClass().getName();
        this.playlist = tracksExpander.build();
        this.updateAdapter();
      }
    } else {
      // The manager is still busy from an earlier instance. Its broadcast will deliver the result,
      // so only the flags are set, and progress shows while it expands.
      if(savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio483051_track_types, R.array.Audio483051_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      if(Audio483051_PlaylistManager.isExpanding(this)) {
        this.startRefresh();
      }
    }

    // Volume keys control the music stream while this activity is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager)this.getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if(display != null) {
      this.displayRotation = display.getRotation();
    }

    // The toolbar theme colors are used until onToolbarSwatchReady supplies swatch colors.
    this.applyTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch(id) {
    // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
    // onSaveInstanceState reads its scroll position. Dismissing the dialog either way clears
    // showingTrackInfo.
    case 2:
      LayoutInflater factory = LayoutInflater.from(this);
      this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              Audio483051.this.showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              Audio483051.this.showingTrackInfo = false;
            }
          })
          .create();
    case 3:
      ProgressDialog progDialog = new ProgressDialog(this);
      progDialog.setMessage(this.getString(R.string.getting_track_info));
      progDialog.setIndeterminate(true);
      progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          // Cancelling the progress dialog stops the lookup, forgets the item and removes the
          // dialog, so no later callback shows the info.
          if(Audio483051.this.pendingTask != null) {
            Audio483051.this.pendingTask.cancel(true);
            Audio483051.this.pendingTask = null;
            Audio483051.this.pendingTrackItem = null;
            Audio483051.this.removeDialog(3);
          }

        }
      });
      return progDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // With the share action enabled, it always shows in the toolbar with the share icon; otherwise
    // it is removed from the menu.
    if(this.showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only for expandable playlists. A refresh that started before the menu
    // existed is shown now.
    if(this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if(this.startProgressWhenReady) {
        this.startRefresh();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancels a lookup still running. Clearing audioService makes any later code that checks it
    // treat the service as gone.
    if(this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }

    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch(item.getItemId()) {
    // This entry always answers with the no-current-track toast.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is saved before refreshing, so updateAdapter can scroll back to it
      // when the new list arrives.
      this.savePosition();
      this.expandPlaylist();
      getEventName();
      this.getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      String shareBody = "";
      // With a track in the service, the share text is "listening to" its title, with the stream
      // url appended for streams. Otherwise the playlist's current item is described. The app
      // label is used when both give nothing.
      if(this.audioService != null && this.audioService.hasTrack()) {
        String trackTitle = this.audioService.getTrackTitle();
        if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
          shareBody = this.getString(R.string.listening_to, trackTitle);
        }

        AudioItem currentItem = this.audioService.getCurrentItem();
        if(currentItem != null && currentItem.isStream()) {
          if(shareBody.length() > 0) {
            shareBody = shareBody + " ";
          }

          shareBody = shareBody + currentItem.url;
        }
      } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
        shareBody = this.describeItem(this.playlist.getCurrentItem());
      }

      String sharingBody;
      if(shareBody.length() == 0) {
        sharingBody = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabel));
      } else {
        sharingBody = shareBody;
      }

      Intent sharingIntent = new Intent("android.intent.action.SEND");
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra("android.intent.extra.TEXT", sharingBody);
      this.startActivity(sharingIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      // The shuffle entries apply their mode but report the event as unhandled, so the superclass
      // also sees it.
      this.setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      this.setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if(this.audioService != null) {
        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }

      handled = true;
      break;
    default:
      handled = false;
      break;
    }

    // Events not handled here go to the superclass, and its answer is returned.
    if(!handled) {
      if(super.onOptionsItemSelected(item)) {
        return true;
      }

      return false;
    }

    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list position is stored on every pause, so it survives recreation.
    this.savePosition();
    this.configChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section (artist, album, year, listener statistics, description) shows its heading,
    // divider and text only when its text is non-empty, and hides all three otherwise. An empty
    // title falls back to track_has_no_title.
    if(id == 2) {
      if(this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if(titleText != null) {
          String title = this.trackInfoTitle;
          if(title == null || title.length() <= 0) {
            title = this.getString(R.string.track_has_no_title);
          }

          titleText.setText(title);
        }

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        String artist = this.trackInfoArtist;
        if(artist != null && artist.length() > 0) {
          if(artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if(artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if(artistText != null) {
            artistText.setText(artist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if(artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if(artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if(artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        String album = this.trackInfoAlbum;
        if(album != null && album.length() > 0) {
          if(albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if(albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if(albumText != null) {
            albumText.setText(album);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if(albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if(albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if(albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        String year = this.trackInfoYear;
        if(year != null && year.length() > 0) {
          if(yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if(yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if(yearText != null) {
            yearText.setText(year);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if(yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if(yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if(yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        String shoutcast = this.trackInfoShoutcast;
        if(shoutcast != null && shoutcast.length() > 0) {
          if(shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if(shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if(shoutcastText != null) {
            shoutcastText.setText(shoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if(shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if(shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if(shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        String description = this.trackInfoDescription;
        if(description != null && description.length() > 0) {
          if(descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if(descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if(descriptionText != null) {
            descriptionText.setText(description);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
              // Posting the scroll delays it until the new text has been laid out. The offset is
              // applied only when there is a description.
              sv.post(new Runnable() {
                @Override
                public final void run() {
                  sv.scrollTo(0, Audio483051.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if(descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }

          if(descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }

          if(descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if(id == 3) {
      // Dialog 3 starts the lookup for pendingTrackItem based on the kind of source: stream
      // metadata for live streams, file tags for bundled assets, and an HTTP lookup for anything
      // else. The task's callback later shows dialog 2 through showTrackInfo.
      final AudioItem item = this.pendingTrackItem;
      if(item != null) {
        // Live streams are queried only when the uri differs from lastBadHtml; otherwise the info is
        // shown with empty metadata.
        if(item.source.isLive()) {
          if(this.isDifferentHtml(item.url)) {
            this.pendingTrackItem = item;
            Audio483051ItemCallback streamListener = new Audio483051ItemCallback(this, item);
            HtmlFetchTask streamTask = new HtmlFetchTask(streamListener);
            this.pendingTask = streamTask;
            streamTask.execute(item.url);
            return;
          }

          this.showTrackInfo(item, ListenerStats.empty());
          return;
        }

        this.pendingTrackItem = item;
        Audio483051TrackInfoCallback tagListener = new Audio483051TrackInfoCallback(this, item);
        if(item.isAsset()) {
          AssetInfoTask metaTask = new AssetInfoTask(tagListener);
          this.pendingTask = metaTask;

          try {
            String fileName = item.url;
            // Asset paths are prefixed with the playlist folder when there is one. For example,
            // folder "music" and file "a.mp3" open "music/a.mp3".
            String folder = this.playlist.folder;
            String path = folder != null && !"".equals(folder)?folder + "/" + fileName:fileName;
            metaTask.execute(this.getAssets().openFd(path));
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.pendingTask = null;
            this.pendingTrackItem = null;
            // If the asset cannot be opened, the lookup is dropped and a fallback runnable is
            // posted for the item.
            if(this.handler != null) {
              this.handler.post(new Audio483051TrackInfoFallback(this, item));
            }

            return;
          }
        }

        HttpInfoTask httpTask = new HttpInfoTask(tagListener);
        this.pendingTask = httpTask;
        httpTask.execute(item.url);
        return;
      }

      // Without an item there is nothing to look up. The dialog is removed in a posted runnable,
      // which runs after the current show call has returned.
      if(this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Audio483051.this.removeDialog(3);
          }
        });
      }
    }

  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored shuffle and repeat modes. Any repeat value
    // other than ONE_TRACK and ALL_TRACKS checks the off entry.
    MenuItem items = menu.findItem(R.id.shuffle_mode);
    if(items != null) {
      SubMenu modeMenu = items.getSubMenu();
      if(modeMenu != null) {
        MenuItem item = modeMenu.findItem(this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
        if(item != null) {
          item.setChecked(true);
        }
      }
    }

    items = menu.findItem(R.id.repeat_mode);
    if(items != null) {
      SubMenu modeMenu = items.getSubMenu();
      if(modeMenu != null) {
        Playlist.RepeatMode mode = this.getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch(mode) {
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }

        MenuItem item = modeMenu.findItem(itemId);
        if(item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The codes are the pendingType values set by requestSetMedia. Code 3 sets media type 4
    // (alarm), following the same mapping as there.
    switch(requestCode) {
    case 1:
      // An empty array means the prompt was interrupted and counts as a denial.
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.setMedia(this.pendingTrack, 1);
      }
      break;
    case 2:
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.setMedia(this.pendingTrack, 2);
      }
      break;
    case 3:
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.setMedia(this.pendingTrack, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Pending values are cleared for every code, including codes passed to the superclass.
    this.pendingType = -1;
    this.pendingTrack = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists refresh on restart. A list last expanded is expanded again, and a
    // saved list is reloaded if it is older than one day. Any other status leaves the list as it
    // is.
    if(this.playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Audio483051_PlaylistManager.getStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }

      if(status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }

  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The item is saved only while a lookup is pending. onCreate treats its presence as a lookup
    // to restart.
    if(this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog is showing.
    // Otherwise no offset is saved, and onCreate falls back to 0.
    if(this.showingTrackInfo && this.trackInfoView != null) {
      View sv = this.trackInfoView.findViewById(R.id.scrollview);
      if(sv != null) {
        this.trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player type is read from preferences on every start.
    this.playerType = PodcastPreferences.getPlayerType(this);
    // playerBinding keeps a pending or live connection from being bound twice. The START intent
    // goes to AudioService with player type 0.
    if(!this.playerBound && !this.playerBinding) {
      this.playerBinding = true;
      Intent intent = new Intent("com.valvotia.wannaonefullalbum.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered with the local broadcast manager only if it is not already
    // registered. onStop unregisters and clears all three, so they are active from start to stop.
    if(this.audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.valvotia.wannaonefullalbum.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.valvotia.wannaonefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.valvotia.wannaonefullalbum.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.valvotia.wannaonefullalbum.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.valvotia.wannaonefullalbum.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if(this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
      }
    }

    if(this.ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.valvotia.wannaonefullalbum.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.valvotia.wannaonefullalbum.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if(this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
      }
    }

    if(this.playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if(this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
      }
    }

    // Refreshes the controls now. If no service is known yet, they show the disabled state until
    // the connection calls this again.
    this.updateControls();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable list is saved on stop unless the manager is saving already.
    if(this.playlistExpandable && !Audio483051_PlaylistManager.isSaving(this)) {
      this.savePlaylist();
    }

    if(this.syncTask != null) {
      this.syncTask.cancel(true);
      this.syncTask = null;
    }

    // The guard is playerBinding, not playerBound, so a bindService whose connection has not
    // arrived yet is still unbound.
    if(this.playerBinding) {
      this.unbindService(this.playbackConnection);
      this.playerBound = false;
      this.playerBinding = false;
    }

    if(this.audioReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    if(this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if(this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // Cached views are dropped, so the next calls look them up again.
    this.titleView = null;
    this.seekBar = null;
    this.stopRefresh();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // -1 means no swatch color: the controls background keeps its color, and the text color still
    // goes to applyTheme.
    if(swatchColor != -1) {
      this.toolbarColor = swatchColor;
      LinearLayout form = (LinearLayout)this.findViewById(R.id.music_controls);
      if(form != null) {
        form.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /** Shows the stream metadata fetched for a live stream. */
  private final class StreamInfoListener implements TrackInfoCallback {
    /**
     * The item whose info is shown when the lookup ends.
     */
    private final AudioItem item;

    StreamInfoListener(AudioItem item) {
      this.item = item;
    }

    @Override
    public void onResult(Object result) {
      // Casts the result to ListenerStats, so the lookup must deliver one; ListenerStats.empty()
      // shows the info without statistics.
      Audio483051.this.showTrackInfo(this.item, (ListenerStats)result);
    }
  }

  /** Shows the track info once a file or download lookup finishes. */
  private final class TagInfoListener implements TrackInfoCallback {
    private final AudioItem item;

    TagInfoListener(AudioItem item) {
      this.item = item;
    }

    @Override
    public void onResult(Object result) {
      // The tag result is not passed on. Null makes setTrackInfoFields leave the statistics
      // section empty.
      Audio483051.this.showTrackInfo(this.item, null);
    }
  }

  /**
   * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.valvotia.wannaonefullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.valvotia.wannaonefullalbum.SetRingtoneService.ERROR".equals(action);
      }

    }
  }

  /**
   * Applies playlist manager results. A loaded or expanded list takes the stored shuffle and
   * repeat modes, is synced to the service, shown and, when the service held no list or a matching
   * one, handed to the service. A list that could not be loaded is expanded from the resource
   * arrays instead.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean updateService = true;
      if("com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This check runs before the playlist is replaced, so it compares the service's list with
        // the old one. && binds tighter than ||: the service is not updated when it is missing, or
        // when it holds a list that does not match.
        if(Audio483051.this.audioService == null || Audio483051.this.audioService.getPlaylist() != null && !Audio483051.this.audioService.getPlaylist().matches(Audio483051.this.playlist)) {
          updateService = false;
        }

        Playlist.RepeatMode repeatMode = Audio483051.this.getRepeatMode();
        Playlist.PlaylistOrder order = Audio483051.this.getShuffleMode();
        Playlist loadedPlaylist = Audio483051_PlaylistManager.getCurrentPlaylist();
        if(loadedPlaylist != null) {
          Audio483051.this.playlist = loadedPlaylist;
          Audio483051.this.playlist.repeatMode = repeatMode;
          Audio483051.this.playlist.order = order;
          Audio483051.this.syncServicePlaylist(Audio483051.this.playlist);
          Audio483051.this.updateAdapter();
          Audio483051.this.updateModeIcons();
          // After a load the list is saved again through the manager, which answers with
          // PLAYLIST_SAVED.
          Audio483051.this.savePlaylist();
          if(updateService) {
            Audio483051.this.audioService.setPlaylist(Audio483051.this.playlist);
            Audio483051.this.audioService.startIndex = 0;
          }

          Audio483051.this.updateControls();
          // If the service is paused on this list, the time label starts blinking.
          if(Audio483051.this.audioService != null && Audio483051.this.isPlayingPlaylist() && Audio483051.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            Audio483051.this.startBlink();
          }
        }

        return;
      }

      if("com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio483051.this.expandPlaylist();
        return;
      }

      if("com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if(Audio483051.this.audioService == null || Audio483051.this.audioService.getPlaylist() != null && !Audio483051.this.audioService.getPlaylist().matches(Audio483051.this.playlist)) {
          updateService = false;
        }

        Playlist.RepeatMode repeatMode = Audio483051.this.getRepeatMode();
        Playlist.PlaylistOrder order = Audio483051.this.getShuffleMode();
        Playlist loadedPlaylist = Audio483051_PlaylistManager.getCurrentPlaylist();
        if(loadedPlaylist != null) {
          Audio483051.this.playlist = loadedPlaylist;
          Audio483051.this.playlist.repeatMode = repeatMode;
          Audio483051.this.playlist.order = order;
          Audio483051.this.syncServicePlaylist(Audio483051.this.playlist);
          Audio483051.this.updateAdapter();
          Audio483051.this.updateModeIcons();
          // After expansion no save is requested here, because the EXPAND intent already asked the
          // manager to save.
          if(updateService) {
            Audio483051.this.audioService.setPlaylist(Audio483051.this.playlist);
            Audio483051.this.audioService.startIndex = 0;
          }
        }

        // Refresh progress stops even when no list came back.
        Audio483051.this.stopRefresh();
        return;
      }

      if(!"com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.STATUS");
        if(status != null) {
          // valueOf throws on a status name it does not know. Only ERROR_EXPANDING stops refresh
          // progress; the other statuses change nothing.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch(playlistStatus) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Audio483051.this.stopRefresh();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Applies playback service broadcasts to the controls, and ignores them all while the service
   * holds another playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!Audio483051.this.isPlayingPlaylist()) {
        return;
      }

      if("com.valvotia.wannaonefullalbum.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.STATE");
        intent.getIntExtra("com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or unknown. Preparing shows the new title
        // and the pause button and resets the position. Stopped resets the controls and blanks the
        // title unless it already reads no_track. Playing does a full refresh. Paused shows play
        // and blinks the time.
        switch(AudioService.PlaybackState.valueOf(state)) {
        case Preparing:
          if(Audio483051.this.audioService != null) {
            Audio483051.this.setTrackTitle(Audio483051.this.audioService.getTrackTitle());
          }

          Audio483051.this.updatePlayPause(true);
          Audio483051.this.stopBlink();
          if(Audio483051.this.seekBar != null) {
            Audio483051.this.seekBar.setProgress(0);
          }

          Audio483051.this.setCurrentTime("0:00");
          break;
        case Stopped:
          Audio483051.this.resetSeekBar();
          Audio483051.this.updatePlayPause(false);
          Audio483051.this.stopBlink();
          if(Audio483051.this.statusText != null && !Audio483051.this.statusText.equals(Audio483051.this.getString(R.string.no_track))) {
            Audio483051.this.setTrackTitle("");
          }
          break;
        case Playing:
          Audio483051.this.updateControls();
          Audio483051.this.updatePlayPause(true);
          Audio483051.this.stopBlink();
          break;
        case Paused:
          Audio483051.this.updatePlayPause(false);
          Audio483051.this.startBlink();
          break;
        default:
          break;
        }

        // Rows redraw after every state change so the list shows each row's state.
        RecyclerView.Adapter adapter = Audio483051.this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }

        return;
      }

      if("com.valvotia.wannaonefullalbum.broadcast.POSITION_CHANGED".equals(action)) {
        if(Audio483051.this.seekBar != null) {
          // The position extra defaults to 0 when it is absent.
          int millis = intent.getIntExtra("com.valvotia.wannaonefullalbum.extra.SEEK_POSITION", 0);
          Audio483051.this.seekBar.setProgress(millis);
          Audio483051.this.setCurrentTime(TimeFormatter.format(millis));
        }

        return;
      }

      if("com.valvotia.wannaonefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String textMsg = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While the service is stopped, incoming text is blanked unless
        // the title already reads no_track, so a stopped player does not show a stale now-playing
        // line.
        if(textMsg != null && textMsg.length() != 0) {
          if(Audio483051.this.audioService != null && Audio483051.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && Audio483051.this.statusText != null
              && !Audio483051.this.statusText.equals(Audio483051.this.getString(R.string.no_track))) {
            textMsg = "";
          }
        } else {
          textMsg = Audio483051.this.getString(R.string.no_track);
        }

        Audio483051.this.setTrackTitle(textMsg);
        return;
      }

      // TRACK_CHANGED matches no branch and changes nothing here. ERROR shows its message in the
      // title when one is present.
      if(!"com.valvotia.wannaonefullalbum.broadcast.TRACK_CHANGED".equals(action) && "com.valvotia.wannaonefullalbum.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.ERROR_MESSAGE");
        if(errorMessage != null) {
          Audio483051.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the files and the player.
  final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
    /**
     * The activity whose playlist and services are read. It is dereferenced without a check, so it
     * must be set before execute. Its fields are read from the background thread.
     */
    Audio483051 activity;

    @Override
    protected final Boolean doInBackground(Void ... params) {
      boolean changed = false;
      if(this.activity.playlist != null && this.activity.cacheService != null) {
        boolean cacheEnabled = NetworkUtils.isCacheEnabled();
        boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();
        if(this.activity.audioService != null) {
          // Playing states are kept only for the current item of the playlist the service is
          // playing.
          boolean playingPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
          // AudioItem.empty() is used when another playlist is playing, so that no row counts as
          // current.
          AudioItem playingItem = playingPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
          int n = this.activity.playlist.size();

          for(int i = 0; i < n && !this.isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.getItem(i);
            if(item != null) {
              String uri = item.url;
              boolean isCurrentItem = item.matches(playingItem);
              // First the cached flag is brought in line with the disk. A flagged item whose file
              // is gone, or whose cache is disabled, loses the flag. A DOWNLOADED item without the
              // flag gets it when the file exists and falls back to NONE otherwise.
              if(this.activity.cacheService.isInCache(uri)) {
                CacheItem cachedItem = this.activity.cacheService.getCacheItem(uri);
                if(cachedItem.cached) {
                  if(!(cacheEnabled && this.activity.isCachedFileExists(cachedItem.fileName))) {
                    this.activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if(cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if(cacheEnabled && this.activity.isCachedFileExists(cachedItem.fileName)) {
                    this.activity.cacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                CacheItem.CacheState state = cachedItem.state;
                // Queued items download when auto-download is on. A row left in PLAYING or
                // STREAMING that is no longer the service's current item is set to STOPPED.
                if(autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                  if(item.isCacheable() && !item.source.isLive()) {
                    this.activity.cacheService.download(item.url);
                  }
                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrentItem)) {
                  this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current row then takes STREAMING or PLAYING from the service, or PAUSED. A
              // stopped service leaves it as it is.
              if(playingPlaylist && isCurrentItem) {
                if(this.activity.audioService.isPlaying()) {
                  if(this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                  }

                  changed = true;
                } else if(this.activity.audioService.isPaused()) {
                  this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // With no playback service, only the flags and the DOWNLOADED state are brought in line
          // with the files; playing states stay as they are.
          int n = this.activity.playlist.size();

          for(int i = 0; i < n && !this.isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.getItem(i);
            if(item != null) {
              String uri = item.url;
              if(this.activity.cacheService.isInCache(uri)) {
                CacheItem cachedItem = this.activity.cacheService.getCacheItem(uri);
                boolean fileExists;
                if(cachedItem.cached) {
                  fileExists = cacheEnabled && this.activity.isCachedFileExists(cachedItem.fileName);
                  if(!fileExists) {
                    this.activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if(cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                  fileExists = cacheEnabled && this.activity.isCachedFileExists(cachedItem.fileName);
                  if(fileExists) {
                    this.activity.cacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }
              }
            }
          }
        }
      }

      // True when any cache record was changed, so onPostExecute knows to redraw the rows.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean cacheUpdated) {
      // A cancelled task or a run that changed nothing leaves the rows untouched.
      if(!this.isCancelled() && cacheUpdated.booleanValue() && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }
  }
}
