/*
 * Shows the podcast's episode titles and opens the episode screen on the one tapped. On creation
 * it uses the playlist manager's current playlist when that has tracks; otherwise it starts the
 * manager service to load the saved file. The receiver reacts to the answer: a failed load
 * triggers an expansion of the bundled resource arrays, saved to the same file, while a finished
 * load or expansion redraws the list from the manager's current playlist. The receiver is
 * registered before the load starts and unregistered in onDestroy.
 */
package cloud.torviria.mahmudalibanna;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The podcast's screen and the app's launcher. It asks the playlist manager for the saved
 * playlist and, when that brings none, for an expansion of the bundled arrays that is saved
 * afterwards. It lists the episodes and opens the episode screen on the one tapped.
 */
public class Podcast26042 extends AndromoActivity {

    /**
     * The load and the save after expansion both use this name, so an expanded playlist is found
     * by the next load.
     */
    private static final String PLAYLIST_FILE = "Podcast26042_playlist.dat";
    /**
     * Action prefix shared with the manager service. The suffixes used below must match what the
     * service sends.
     */
    private static final String MANAGER = "cloud.torviria.mahmudalibanna.Podcast26042.PlaylistManager.";
    private static final String EXTRA = "cloud.torviria.mahmudalibanna.PlaylistManager.extra.";

    private final List<String> titles = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * LocalBroadcastManager delivers on the main thread, so the adapter can be updated directly
     * here.
     */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandBundledPlaylist();
            } else {
                // Any other action that passes the filter, PLAYLIST_LOADED or PLAYLIST_EXPANDED,
                // redraws the list.
                showPlaylist();
            }
        }
    };

    /**
     * @return the PendingIntent that plays the track through AudioService, e.g. when its
     * download ends.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int id) {
        // Addressed explicitly to AudioService through the application context, so the
        // PendingIntent keeps no reference to an activity.
        Intent intent = new Intent("cloud.torviria.mahmudalibanna.audio.action.PLAY", null,
                context.getApplicationContext(), AudioService.class);
        intent.putExtra("cloud.torviria.mahmudalibanna.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.mahmudalibanna.extra.PLAYER_TYPE", 2);
        // The id is the request code. Equal intents with equal codes give the same PendingIntent,
        // and FLAG_UPDATE_CURRENT then replaces its extras, so callers need distinct ids to keep
        // tracks apart.
        return PendingIntent.getService(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26042_activity_title);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles);
        ListView list = (ListView) findViewById(R.id.episode_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position serves as the track index. This works because showPlaylist
                // adds the titles in playlist order.
                startActivity(new Intent(Podcast26042.this, Podcast26042_Episode.class)
                        .putExtra("TRACK_INDEX", position));
            }
        });

        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        // An intent that carries categories matches only if the filter lists each of them, so this
        // admits broadcasts tagged CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the startService call below, so an answer to the load cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);

        Playlist playlist = Podcast26042_PlaylistManager.getCurrentPlaylist();
        // A current playlist with no tracks, such as the placeholder set by expandBundledPlaylist,
        // still triggers a load.
        if (playlist != null && playlist.getCount() > 0) {
            showPlaylist();
        } else {
            startService(Podcast26042_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
        super.onDestroy();
    }

    private void expandBundledPlaylist() {
        // Makes a trackless playlist with the podcast's id and title current while the expansion
        // runs. build is called without expand, so it has no items.
        Podcast26042_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast26042",
                getString(R.string.Podcast26042_activity_title)).build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Podcast26042_PlaylistManager.class);
        // Resource ids are sent rather than the arrays themselves; the service reads the arrays.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast26042_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast26042_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast26042_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast26042_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // Saving after expansion lets the next launch load the file instead of expanding again.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist() {
        Playlist playlist = Podcast26042_PlaylistManager.getCurrentPlaylist();
        // Rebuilt from scratch on each broadcast. A null playlist leaves the list empty.
        titles.clear();
        for (int i = 0; playlist != null && i < playlist.getCount(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26042_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
}
