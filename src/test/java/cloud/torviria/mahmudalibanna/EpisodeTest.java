/*
 * Drives the episode screen through the whole app under Robolectric, with a Host standing in for
 * the system and an AudioServer supplying the two tracks over local HTTP. Each test starts from
 * setUp, which writes a playlist file, opens the launcher screen, taps an episode and keeps the
 * resulting activity in the controller and episode fields. The helpers then act on that screen and
 * pump the Host so that queued main-looper work and started-service intents are processed before
 * anything is asserted. Player and cache state are read straight from the services the Host
 * created, and restart swaps in a fresh Host to test what survives a new process.
 */
package cloud.torviria.mahmudalibanna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The episode screen from the app's start: the launcher loads a playlist whose two tracks are
 * served on 127.0.0.1, and an episode is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {

    /**
     * Item ids of the play button's context menu; the tests compare them with getItemId and pass
     * them to findItem.
     */
    private static final int PLAY = 15, PAUSE = 16, STOP = 17, REWIND = 18, DELETE = 19, CANCEL = 13, STREAM = 14;

    private AudioServer server;
    private Host host;
    private ActivityController<? extends android.app.Activity> controller;
    private Podcast26042_Episode episode;

    @Before
    public void setUp() throws Exception {
        server = new AudioServer();
        // Written before the Host is created, whose constructor clears the loaded playlist, so the
        // launcher has to read these two tracks from the file; track 1 is the slow path, delivered
        // over about two seconds.
        PlaylistManagerTest.writePlaylist(org.robolectric.RuntimeEnvironment.getApplication(),
                "Podcast26042_playlist.dat", "Podcast26042", System.currentTimeMillis(),
                server.url("/track0.mp3"), server.url("/slow1.mp3"));
        host = new Host();
        open(0);
    }

    @After
    public void tearDown() {
        host.shutdown();
        server.close();
    }

    private void open(int track) throws Exception {
        ListView list = (ListView) host.launch(Podcast26042.class,
                host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()))
                .get().findViewById(R.id.episode_list);
        // The list fills only after pumped work loads the playlist, so a plain check right after
        // launch could still see it empty.
        assertTrue(host.await(() -> list.getCount() == 2));
        shadowOf(list).performItemClick(track);
        // The item click only records an activity start; launchNext builds that recorded activity
        // up to resumed.
        controller = host.launchNext();
        episode = (Podcast26042_Episode) controller.get();
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return episode.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private String url(int track) {
        return Podcast26042_PlaylistManager.getCurrentPlaylist().getItem(track).url;
    }

    private void showTrack(int track) {
        // Delivers a new intent to the same activity instead of launching a second one, then pumps
        // so any service calls it causes are handled.
        controller.newIntent(new Intent(episode, Podcast26042_Episode.class).putExtra("TRACK_INDEX", track));
        host.pump();
    }

    private void play() {
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.await(() -> player().isPlaying() && shown(R.id.pause)));
    }

    private void advance(long millis) {
        // Moves the main looper's clock forward, which also moves the shadow media player's
        // position, and then pumps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    /** The context menu that a long press on the play button opens. */
    private Menu contextMenu() {
        // Calls onCreateContextMenu directly on a fresh builder, so each call reflects the
        // playback state at that moment.
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        return menu;
    }

    private List<Integer> ids(Menu menu) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) ids.add(menu.getItem(i).getItemId());
        return ids;
    }

    private void select(Menu menu, int id) {
        // The selection can start services, so the pump lets their intents reach them before the
        // next assertion.
        episode.onContextItemSelected(menu.findItem(id));
        host.pump();
    }

    @Test
    public void theTappedEpisodeIsShown() {
        assertEquals("Track 0", text(R.id.title_text));
        assertEquals("1 of 2", text(R.id.track_text));
        assertTrue(shown(R.id.date_text));
        // The date view must show something other than the raw feed string, i.e. a reformatted
        // date.
        assertNotEquals("Tue, 10 Jun 2003 04:00:00 GMT", text(R.id.date_text));
        assertEquals("About track 0", text(R.id.description_text));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void theUpButtonReturnsToThePodcast() {
        assertNotNull(((Toolbar) episode.findViewById(R.id.toolbar)).getNavigationIcon());

        shadowOf(episode).clickMenuItem(android.R.id.home);

        assertTrue(episode.isFinishing());
        assertEquals(Podcast26042.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRawDateAMissingDescriptionAndAnEmptyDateShowAsTheRulesSay() {
        AudioItem item = Podcast26042_PlaylistManager.getCurrentPlaylist().getItem(1);
        // The item is changed in place in the loaded playlist and showTrack renders the change
        // without reloading.
        item.date = "sometime in June";
        item.description = null;
        showTrack(1);
        assertEquals("2 of 2", text(R.id.track_text));
        assertEquals("sometime in June", text(R.id.date_text));
        assertEquals("No description", text(R.id.description_text));

        item.date = "";
        // Goes through track 0 so that track 1 is shown again, this time with an empty date, which
        // hides the date view.
        showTrack(0);
        showTrack(1);
        assertFalse(shown(R.id.date_text));
    }

    @Test
    public void theShownTrackSurvivesRecreation() {
        showTrack(1);
        controller.recreate();
        episode = (Podcast26042_Episode) controller.get();
        host.pump();
        assertEquals("Track 1", text(R.id.title_text));
    }

    @Test
    public void playPauseAndDraggingTheSeekBar() {
        play();
        assertFalse(shown(R.id.play));
        assertTrue(player().isStreaming());
        advance(3000);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // After 3000 ms of looper time the bar must be at 2000 ms or more, and the current-time
        // text must match it.
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.formatMillis(seekBar.getProgress()), text(R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        assertTrue(host.await(() -> player().isPaused() && shown(R.id.play)));
        assertEquals("Paused", text(R.id.status_text));
        boolean visible = shown(R.id.time_current);
        // While paused, the current time blinks: within 500 ms its visibility has flipped.
        advance(500);
        assertNotEquals(visible, shown(R.id.time_current));

        // Simulates a user drag (fromUser true) to 30,000 ms; both the player position and the
        // cache's saved progress for track 0 must follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
        host.pump();
        assertEquals(30_000, player().getCurrentPosition());
        assertEquals(30_000, cache().getProgress(url(0)));
        assertEquals("0:30", text(R.id.time_current));

        play();
        assertEquals("Streaming", text(R.id.status_text));
        assertEquals(List.of(PAUSE, STOP, REWIND), ids(contextMenu()));

        // Showing track 1 while track 0 plays resets the time text and the seek bar to zero.
        showTrack(1);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void theOptionsMenuGoesToTheCurrentTrackRewindsAndStops() {
        Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
        // The toolbar has no share item, and the download item exists but is hidden.
        assertNull(menu.findItem(R.id.share));
        assertFalse(menu.findItem(R.id.download).isVisible());
        play();
        advance(3000);
        // The screen now shows track 1 while track 0 keeps playing, which gives goto_current_track
        // somewhere to go back to.
        showTrack(1);

        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Track 0", text(R.id.title_text));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.pump();
        // Rewind clears the saved progress and puts the player back near the start, under one
        // second.
        assertEquals(0, cache().getProgress(url(0)));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(player().getCurrentPosition() < 1000);

        shadowOf(episode).clickMenuItem(R.id.stop);
        assertTrue(host.await(() -> player().getPlayerState() == AudioService.PlayerState.Stopped));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void theContextMenuOffersStreamPauseStopAndRewindAsPlaybackGoes() {
        // With nothing playing, stream is the only choice; once playing, the menu becomes pause,
        // stop and rewind.
        assertEquals(List.of(STREAM), ids(contextMenu()));
        select(contextMenu(), STREAM);
        assertTrue(host.await(() -> player().isPlaying()));
        advance(2000);

        Menu menu = contextMenu();
        assertEquals(List.of(PAUSE, STOP, REWIND), ids(menu));
        select(menu, PAUSE);
        assertTrue(host.await(() -> player().isPaused()));

        menu = contextMenu();
        // A paused player no longer offers pause.
        assertFalse(ids(menu).contains(PAUSE));
        select(menu, STOP);
        assertTrue(host.await(() -> player().getPlayerState() == AudioService.PlayerState.Stopped));
        assertEquals("", text(R.id.status_text));
        assertEquals(List.of(STREAM), ids(contextMenu()));
    }

    @Test
    public void aCachedEpisodeIsPlayedFromItsFileAndCanBeDeleted() {
        // Starts the download on the cache service directly, not through the screen, and waits
        // until the screen reports it.
        cache().downloadFile(url(0), false);
        assertTrue(host.await(() -> cache().isInCache(url(0)) && "Downloaded".equals(text(R.id.status_text))));

        Menu menu = contextMenu();
        // A cached track offers play and delete instead of stream.
        assertEquals(List.of(PLAY, DELETE), ids(menu));
        select(menu, PLAY);
        assertTrue(host.await(() -> player().isPlaying()));
        assertTrue(player().isPlayingLocal());
        assertEquals("Playing", text(R.id.status_text));

        select(contextMenu(), DELETE);
        assertTrue(host.await(() -> "Deleted".equals(text(R.id.status_text))));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        // After 4500 ms the temporary "Deleted" status has given way to the playing status again.
        advance(4500);
        assertEquals("Playing", text(R.id.status_text));
    }

    @Test
    public void aRunningDownloadCanBeCancelledFromTheContextMenu() {
        // Uses track 1, the slow path, so the download is still running when cancel is chosen.
        showTrack(1);
        // Registered before the download starts so that the first progress broadcast is caught.
        List<Intent> progress = host.record("cloud.torviria.mahmudalibanna.FileDownloader.broadcast.PROGRESS");
        cache().downloadFile(url(1), false);
        assertTrue(host.await(() -> !progress.isEmpty()));

        select(contextMenu(), CANCEL);

        assertTrue(host.await(() -> "Cancelled".equals(text(R.id.status_text))));
    }

    @Test
    public void downloadFirstShowsTheProgressThenPlaysTheFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD_FIRST").commit();
        // The preference is written first and then the activity goes through stop and resume, as
        // if the user had returned from the settings.
        controller.pause().stop().start().resume();
        showTrack(1);

        episode.findViewById(R.id.play).performClick();

        assertTrue(host.await(() -> text(R.id.status_text).startsWith("Downloading ")
                && text(R.id.status_text).contains(" of ") && shown(R.id.download_progress)));
        // Track 1 arrives over about two seconds, long enough to see the download progress before
        // playback starts from the file.
        assertFalse(player().isPlaying());
        assertTrue(host.await(() -> player().isPlaying()));
        assertTrue(player().isPlayingLocal());
        assertEquals(1, player().trackIndex);
        assertFalse(shown(R.id.download_progress));
    }

    @Test
    public void aFailedDownloadShowsItsMessage() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD_FIRST").commit();
        controller.pause().stop().start().resume();
        // The server answers 404 for paths containing "missing"; going to track 1 and back shows
        // track 0 again with its changed url.
        Podcast26042_PlaylistManager.getCurrentPlaylist().getItem(0).url = server.url("/missing.mp3");
        showTrack(1);
        showTrack(0);

        episode.findViewById(R.id.play).performClick();

        assertTrue(host.await(() -> text(R.id.status_text).startsWith("Error: ")));
        assertTrue(text(R.id.status_text).contains("404"));
    }

    @Test
    public void aPlayerErrorShowsTheErrorStatus() {
        // Makes the shadow player throw on this data source, so playing track 0 fails and the play
        // button returns.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, android.net.Uri.parse(url(0))),
                new IOException("unplayable"));

        episode.findViewById(R.id.play).performClick();

        assertTrue(host.await(() -> "Error".equals(text(R.id.status_text))));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void theNextTrackIsShownWhenThePlayerMovesOn() {
        play();
        // The Host gives every source a length of 60,000 ms, so 61,000 ms runs past the end of
        // track 0 and the player moves to track 1, which the screen follows.
        advance(61_000);
        assertTrue(host.await(() -> player().trackIndex == 1));
        assertEquals("Track 1", text(R.id.title_text));

        select(contextMenu(), STOP);
        showTrack(0);
        assertEquals("", text(R.id.status_text));
        assertTrue(ids(contextMenu()).contains(STREAM));

        play();
        episode.findViewById(R.id.pause).performClick();
        assertTrue(host.await(() -> player().isPaused()));
        // Track 0 is paused and track 1 is then started; track 0 must still read "Paused" when it
        // is shown again.
        showTrack(1);
        play();
        showTrack(0);
        assertEquals("Paused", text(R.id.status_text));
    }

    /** Leaves the screen and starts a new process that opens the same episode. */
    private void restart() throws Exception {
        // The new Host drops the app's in-process state but keeps its files, so only what the app
        // wrote to disk carries over.
        host.shutdown();
        host = new Host();
        open(0);
    }

    @Test
    public void aDraggedOrPausedPositionIsShownAndPlayedAfterANewProcess() throws Exception {
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Only the drag is made, with no pump, before restart, whose shutdown pumps; the 30,000 ms
        // position must then come back from storage.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
        restart();

        assertTrue(host.await(() -> "0:30".equals(text(R.id.time_current))));
        assertEquals(30_000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        play();
        assertTrue(player().getCurrentPosition() >= 30_000);

        advance(2000);
        episode.findViewById(R.id.pause).performClick();
        assertTrue(host.await(() -> player().isPaused()));
        int paused = player().getCurrentPosition();
        restart();

        // The position reached after about two seconds of play and a pause must be restored
        // exactly, both as text and as the seek bar's value.
        assertTrue(host.await(() -> TimeFormatter.formatMillis(paused).equals(text(R.id.time_current))));
        assertEquals(paused, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
    }
}
