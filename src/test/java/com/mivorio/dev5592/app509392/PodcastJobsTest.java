/*
 * Drives each podcast's list and episode screens through Robolectric against the real player and
 * cache services that Host creates and binds, with one test instance per row of the parameter
 * table. The expected titles, types, files and descriptions come from string arrays found by the
 * podcast's name plus a suffix, so every test method applies unchanged to every podcast. A test
 * launches the list screen through Host, acts by clicks, context menus and options menus, then
 * calls Host.waitFor, which pumps service intents and the main looper until the services or the
 * views match. Download tests serve the remote episode from a LocalWebServer, point the saved
 * playlist at it, and close the server after each test.
 */
package com.mivorio.dev5592.app509392;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev5592.app509392.CacheItem.CacheState;
import com.mivorio.dev5592.app509392.stub.LocalWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The podcasts' jobs, each run from the podcast's list screen: a method a job, a row a podcast. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastJobsTest
{
    /**
     * Each row becomes one constructor call: the first element is both the test's display name and
     * the prefix of its resource arrays and of its saved playlist file, and the second and third
     * are the list and episode screens, in that order.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> podcasts()
    {
        // A new podcast needs a row here and arrays under the same name with the suffixes read
        // below: _track_titles, _track_types, _track_files and _track_descriptions.
        return Arrays.asList(new Object[][]{
                {"Podcast15576", Podcast15576.class, Podcast15576_Episode.class},
                {"Podcast15577", Podcast15577.class, Podcast15577_Episode.class},
                {"Podcast15578", Podcast15578.class, Podcast15578_Episode.class},
                {"Podcast15751", Podcast15751.class, Podcast15751_Episode.class},
                {"Podcast15762", Podcast15762.class, Podcast15762_Episode.class},
                {"Podcast15763", Podcast15763.class, Podcast15763_Episode.class},
                {"Podcast15924", Podcast15924.class, Podcast15924_Episode.class},
                {"Podcast18304", Podcast18304.class, Podcast18304_Episode.class},
                {"Podcast33027", Podcast33027.class, Podcast33027_Episode.class},
                {"Podcast34914", Podcast34914.class, Podcast34914_Episode.class},
                {"Podcast36003", Podcast36003.class, Podcast36003_Episode.class},
                {"Podcast36004", Podcast36004.class, Podcast36004_Episode.class},
                {"Podcast40143", Podcast40143.class, Podcast40143_Episode.class},
                {"Podcast40158", Podcast40158.class, Podcast40158_Episode.class},
                {"Podcast_1610655470_c6d8a567c0", Podcast_1610655470_c6d8a567c0.class, Podcast_1610655470_c6d8a567c0_Episode.class},
                {"Podcast_1610655626_d2b9f5f5d6", Podcast_1610655626_d2b9f5f5d6.class, Podcast_1610655626_d2b9f5f5d6_Episode.class},
                {"Podcast_1610655744_61a518e403", Podcast_1610655744_61a518e403.class, Podcast_1610655744_61a518e403_Episode.class},
                {"Podcast15761", Podcast15761.class, Podcast15761_Episode.class},
                {"Podcast40157", Podcast40157.class, Podcast40157_Episode.class},
                {"Podcast36005", Podcast36005.class, Podcast36005_Episode.class},
                {"Podcast_1619377221_29becebc7a", Podcast_1619377221_29becebc7a.class, Podcast_1619377221_29becebc7a_Episode.class},
                {"Podcast15748", Podcast15748.class, Podcast15748_Episode.class},
                {"Podcast15752", Podcast15752.class, Podcast15752_Episode.class},
                {"Podcast15749", Podcast15749.class, Podcast15749_Episode.class},
                {"Podcast15750", Podcast15750.class, Podcast15750_Episode.class},
                {"Podcast40159", Podcast40159.class, Podcast40159_Episode.class},
                {"Podcast40160", Podcast40160.class, Podcast40160_Episode.class},
                {"Podcast15753", Podcast15753.class, Podcast15753_Episode.class},
                {"Podcast15754", Podcast15754.class, Podcast15754_Episode.class},
                {"Podcast15766", Podcast15766.class, Podcast15766_Episode.class},
                {"Podcast15848", Podcast15848.class, Podcast15848_Episode.class},
                {"Podcast23578", Podcast23578.class, Podcast23578_Episode.class},
                {"Podcast15756", Podcast15756.class, Podcast15756_Episode.class},
                {"Podcast23823", Podcast23823.class, Podcast23823_Episode.class},
                {"Podcast30090", Podcast30090.class, Podcast30090_Episode.class},
                {"Podcast15764", Podcast15764.class, Podcast15764_Episode.class},
                {"Podcast35604", Podcast35604.class, Podcast35604_Episode.class},
                {"Podcast_1604014282_c603a1a199", Podcast_1604014282_c603a1a199.class, Podcast_1604014282_c603a1a199_Episode.class},
        });
    }

    /**
     * Prefix for resource lookups and for the saved playlist file name.
     */
    private final String name;
    private final Class<? extends Activity> listScreen;
    private final Class<? extends Activity> episodeScreen;
    /**
     * A new Host per test instance, so its constructor waits out workers an earlier test left and
     * binds fresh services before any screen starts.
     */
    private final Host host = new Host();

    public PodcastJobsTest(String name, Class<? extends Activity> listScreen, Class<? extends Activity> episodeScreen)
    {
        this.name = name;
        this.listScreen = listScreen;
        this.episodeScreen = episodeScreen;
    }

    /**
     * Resolves the array at run time, e.g. name Podcast15576 with suffix _track_titles finds the
     * array Podcast15576_track_titles; when no such resource exists getIdentifier returns 0 and
     * getStringArray throws, failing the test.
     */
    private String[] array(String suffix)
    {
        Resources res = host.app.getResources();
        return res.getStringArray(res.getIdentifier(name + suffix, "array", host.app.getPackageName()));
    }

    /** The titles of the entries that are episodes (a feed adds its own, and can't be reached here). */
    private List<String> episodeTitles()
    {
        // Titles and types are parallel arrays read by the same index, so the types array must be
        // at least as long as the titles array.
        String[] titles = array("_track_titles");
        String[] types = array("_track_types");
        List<String> episodes = new ArrayList<>();
        for (int i = 0; i < titles.length; i++)
        {
            // The check ignores case; with three entries whose second has type feed, the expected
            // list is the first and third titles.
            if (!types[i].equalsIgnoreCase("feed")) episodes.add(titles[i]);
        }
        return episodes;
    }

    private AudioService player()
    {
        // The instance Host bound at construction or at the last restart, so assertions read the
        // same player the screens drive.
        return host.service(AudioService.class);
    }

    /** Builds the row's context menu as a long press does, and selects the item with that title. */
    private void contextMenu(Activity screen, int position, String title)
    {
        // The builder is filled by the row's own context menu listener when createContextMenu
        // runs, as a long press would do.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        Host.row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            // contentEquals compares with the CharSequence title, so a styled title still matches
            // its plain text.
            if (title.contentEquals(item.getTitle()))
            {
                // Selection goes through the activity's onContextItemSelected, the same path
                // Android takes.
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context menu item " + title + " in row " + position);
    }

    private static List<String> texts(View view, List<String> into)
    {
        // Depth-first walk adding each TextView's text in view order; a TextView is not a
        // ViewGroup, so each view adds at most one entry, and the list passed in is returned
        // filled.
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    @Test
    public void listsEpisodesBuiltFirstThenLoaded() throws Exception
    {
        Activity screen = host.launch(listScreen);
        // The first launch builds the list from the resource arrays, so it matches the episode
        // titles exactly.
        assertEquals(episodeTitles(), Host.rows(screen));

        // The first start saved the built playlist; a later start reads that file.
        File saved = new File(host.app.getFilesDir(), name + "_playlist.json");
        // The file is written by the app off the main thread, so the test waits for it before
        // editing.
        host.waitFor("the playlist saved", saved::exists);
        String first = episodeTitles().get(0);
        // replace changes every occurrence of the first title in the file, which makes the saved
        // copy differ from what the resources would build.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                .replace(first, first + " (saved)").getBytes(StandardCharsets.UTF_8));
        screen.finish();

        // A second Host starts with an empty service map and binds new services, so this launch
        // must read the edited file rather than reuse the first one's in-memory playlist; the
        // changed first row proves it did.
        Activity later = new Host().launch(listScreen);
        assertEquals(first + " (saved)", Host.rows(later).get(0));
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen()
    {
        Activity screen = host.launch(listScreen);
        // Row 1 rather than 0 checks that the screen receives the tapped position, and needs at
        // least two episodes.
        Host.row(screen, 1).performClick();

        // Robolectric records the started intent instead of launching it, so the episode screen is
        // built here from that same intent.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(episodeScreen.getName(), intent.getComponent().getClassName());
        Activity episode = Robolectric.buildActivity(episodeScreen, intent).setup().get();
        // The episode's title is filled after the screen loads, so the test waits instead of
        // reading it at once.
        host.waitFor("the episode's title", () ->
                episodeTitles().get(1).equals(((TextView) episode.findViewById(R.id.title_text)).getText().toString()));

        // Up leads from the episode to its own podcast's list; the list screen has no parent.
        assertEquals(listScreen.getName(), MivorioActivity.findParentClassName((MivorioActivity) episode));
        assertNull(MivorioActivity.findParentClassName((MivorioActivity) screen));
    }

    @Test
    public void theEpisodeScreenPlaysABundledEpisode()
    {
        Activity screen = host.launch(listScreen);
        Host.row(screen, 0).performClick();
        // Row 0 opens the first episode, which the play button on that screen is expected to play
        // from the app's own files.
        Activity episode = Robolectric.buildActivity(episodeScreen, shadowOf(screen).getNextStartedActivity()).setup().get();

        episode.findViewById(R.id.play).performClick();
        // Three things must agree: the player plays, it is on track 0, and the screen's status
        // shows the PLAYING label.
        host.waitFor("the bundled episode playing", () -> player().isPlaying() && player().trackIndex == 0
                && label(CacheState.PLAYING).equals(statusText(episode)));

        episode.findViewById(R.id.pause).performClick();
        host.waitFor("paused", () -> player().isPaused());
    }

    @Test
    public void controlsAndContextMenuDriveThePlayer()
    {
        Activity screen = host.launch(listScreen);

        // The list's play button starts track 0, and the activated row marks the current track.
        screen.findViewById(R.id.play).performClick();
        host.waitFor("playing", () -> player().isPlaying());
        assertTrue(Host.row(screen, 0).isActivated());

        contextMenu(screen, 0, "Pause");
        host.waitFor("paused", () -> player().isPaused());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        TextView time = screen.findViewById(R.id.time_current);
        // Host gives every media source a 1000 ms duration, so the bar's maximum, its progress and
        // the time text all come from the player's paused values.
        host.waitFor("the paused position shown", () -> bar.getMax() == player().getDuration()
                && bar.getProgress() == player().getPosition()
                && TimeFormatter.format(player().getPosition()).equals(time.getText().toString()));

        // Next and previous move both the player's track index and the activated row.
        screen.findViewById(R.id.next).performClick();
        host.waitFor("the next track", () -> player().trackIndex == 1 && Host.row(screen, 1).isActivated());

        screen.findViewById(R.id.prev).performClick();
        host.waitFor("the previous track", () -> player().trackIndex == 0 && Host.row(screen, 0).isActivated());

        contextMenu(screen, 0, "Stop");
        host.waitFor("stopped", () -> player().isStopped());

        // Play from row 1's menu starts that track directly from the stopped state.
        contextMenu(screen, 1, "Play");
        host.waitFor("the second track playing", () -> player().isPlaying() && player().trackIndex == 1);
    }

    @Test
    public void optionsMenuSetsRepeatAndShuffle()
    {
        Activity screen = host.launch(listScreen);
        // Launch has waited for the rows, so the playlist is loaded; the same object is checked
        // after each click.
        Playlist playlist = player().getPlaylist();
        assertNotNull(playlist);

        // clickMenuItem passes the item to the screen's options menu handler, which sets the mode
        // on the player's playlist.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
    }

    @Test
    public void shuffleAndRepeatButtonsStepTheModesAndSayThem()
    {
        Activity screen = host.launch(listScreen);
        Playlist playlist = player().getPlaylist();

        // The shuffle button switches between the two modes and announces each change in a toast.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Three clicks of the repeat button step through one track, all tracks and off, with the
        // toast checked after each.
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        String[] said = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        for (int i = 0; i < modes.length; i++)
        {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(modes[i], playlist.repeatMode);
            assertEquals(said[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void repeatAndShuffleOutlastARefreshAndARestart()
    {
        Activity screen = host.launch(listScreen);
        // Kept to tell the refreshed playlist by identity, since refresh puts a new object in the
        // player.
        Playlist before = player().getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Both modes must be carried from the old playlist to the new one.
        host.waitFor("the refreshed playlist", () -> player().getPlaylist() != before);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);

        // The chosen repeat mode is kept in the settings, and a later start reads it back.
        screen.finish();
        // Restart destroys the screens and services, so the next launch gets a new player whose
        // playlist reads the mode back.
        host.restart();
        host.launch(listScreen);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
    }

    @Test
    public void theEpisodeScreenKeepsItsEpisodeWhenAnotherPodcastMovesOn()
    {
        // Picks a podcast other than the one under test: Podcast15577 when this one is
        // Podcast15576, otherwise Podcast15576; both drive the one shared player.
        Class<? extends Activity> otherScreen = listScreen == Podcast15576.class ? Podcast15577.class : Podcast15576.class;
        Activity other = host.launch(otherScreen);
        other.findViewById(R.id.play).performClick();
        host.waitFor("the other podcast playing", () -> player().isPlaying() && player().trackIndex == 0);

        Activity screen = host.launch(listScreen);
        Host.row(screen, 0).performClick();
        Activity episode = Robolectric.buildActivity(episodeScreen, shadowOf(screen).getNextStartedActivity()).setup().get();
        TextView title = episode.findViewById(R.id.title_text);
        host.waitFor("the episode's title", () -> episodeTitles().get(0).equals(title.getText().toString()));

        // Moving the other podcast to track 1 changes the shared player's index, yet the episode
        // screen's title must stay on its own first episode.
        other.findViewById(R.id.next).performClick();
        host.waitFor("the other podcast's next track", () -> player().trackIndex == 1);
        assertEquals(episodeTitles().get(0), title.getText().toString());
    }

    @Test
    public void trackInfoShowsAnAssetEpisode()
    {
        // The asset's tags, whichever descriptor the screen opens it by.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Activity screen = host.launch(listScreen);
        contextMenu(screen, 0, "Track info");

        String title = episodeTitles().get(0);
        // The dialog fills its views asynchronously, so the wait requires it showing and holding
        // the episode's title.
        host.waitFor("the track info dialog", () ->
        {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && texts(dialog.getWindow().getDecorView(), new ArrayList<>()).contains(title);
        });
        List<String> shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
        // The dialog shows the first entry's description and the three tags registered above.
        assertTrue(shown.toString(), shown.contains(array("_track_descriptions")[0]));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Asset Artist", "Asset Album", "1999")));
    }

    // Downloads and the cache, with the podcast's remote episode served by the local web stand-in.

    private LocalWebServer web;

    @After
    public void closeWeb()
    {
        // web is null when the test served nothing; @After runs whether the test passed or failed.
        if (web != null) web.close();
    }

    private AudioCacheService cache()
    {
        return host.service(AudioCacheService.class);
    }

    private String label(CacheState state)
    {
        // The label as the app shows it, so the test compares it with view text.
        return state.getLabel(host.app);
    }

    /** Where the podcast's remote episode stands in its arrays. */
    private int remoteEntry()
    {
        // Exact match on remote; indexOf gives -1 when no entry has that type.
        return Arrays.asList(array("_track_types")).indexOf("remote");
    }

    /** The list position of the podcast's remote episode. */
    private int remotePosition()
    {
        // The array index and the list position differ when feed entries are left out: types feed,
        // x, remote give entry 2 at list position 1.
        return episodeTitles().indexOf(array("_track_titles")[remoteEntry()]);
    }

    /** Audio bytes of the given size. */
    private static byte[] audio(int size)
    {
        byte[] bytes = new byte[size];
        // The cast wraps every 256 bytes, giving fixed content that can be compared byte for byte
        // after a download.
        for (int i = 0; i < size; i++) bytes[i] = (byte) i;
        return bytes;
    }

    /** The address of the episode on the web stand-in. */
    private String served()
    {
        // Valid only once web holds a server.
        return web.address("/episode.mp3");
    }

    /**
     * The list screen, with external storage mounted and the remote episode at the address given:
     * the first start saves the playlist, the address in it is changed, and the next start loads it.
     */
    private Activity launchWithEpisodeAt(String address)
    {
        // Storage is mounted before the first launch so the app can save and later cache files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.launch(listScreen);
        // Restart ends the first run, so the next launch reads the saved file instead of keeping
        // the playlist in memory.
        host.restart();
        // The remote entry's bundled address is replaced in the saved JSON by the given one.
        host.editSavedPlaylist(name, array("_track_files")[remoteEntry()], address);
        return host.launch(listScreen);
    }

    /** The list screen with the remote episode served, of the given size; a held one waits before its last byte. */
    private Activity launchServing(int size, boolean held) throws Exception
    {
        web = new LocalWebServer();
        // A held file keeps back its last byte until release is called, which keeps the download
        // in progress.
        if (held) web.serveHeld("/episode.mp3", "audio/mpeg", audio(size));
        else web.serve("/episode.mp3", "audio/mpeg", audio(size));
        return launchWithEpisodeAt(served());
    }

    private static String rowStatus(Activity screen, int position)
    {
        return ((TextView) Host.row(screen, position).findViewById(R.id.row_status)).getText().toString();
    }

    private void downloadFromTheList(Activity screen, int row)
    {
        contextMenu(screen, row, "Download");
        // Done once the row shows the DOWNLOADED label.
        host.waitFor("the episode downloaded", () -> label(CacheState.DOWNLOADED).equals(rowStatus(screen, row)));
    }

    /** The cache states reported for the address from now on, in order, each change once. */
    private List<CacheState> watchStates(String address)
    {
        List<CacheState> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
        // A filter rejects an intent carrying a category it lacks, so the default category is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // valueOf throws for a missing or unknown state name, failing the test at
                // delivery.
                CacheState state = CacheState.valueOf(intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS"));
                // Only this address's states are recorded, so the last entry is the last state for
                // the address and a repeated broadcast of it is dropped.
                boolean repeat = !states.isEmpty() && states.get(states.size() - 1) == state;
                if (address.equals(intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE")) && !repeat) states.add(state);
            }
        }, filter);
        // Filled on the main thread as broadcasts are delivered while the test pumps.
        return states;
    }

    /** Opens the episode's screen from its row and waits for its download option. */
    private Activity openEpisode(Activity screen, int position)
    {
        Host.row(screen, position).performClick();
        Activity episode = Robolectric.buildActivity(episodeScreen, shadowOf(screen).getNextStartedActivity()).setup().get();
        // The download item shows once the screen knows the episode's cache state, so waiting for
        // it means the screen is ready.
        host.waitFor("the download item", () -> shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());
        return episode;
    }

    private static String statusText(Activity episode)
    {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void downloadsFromTheListWithProgress() throws Exception
    {
        // Larger than the downloader's 2 MiB buffer, so progress is told before the held last byte.
        Activity screen = launchServing(3 << 20, true);
        int row = remotePosition();
        List<CacheState> states = watchStates(served());

        contextMenu(screen, row, "Download");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.waitFor("the progress notification", () ->
        {
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            // 2 << 20 is 2,097,152 bytes, one full buffer, reached while the server holds back the
            // last byte.
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) == 2 << 20;
        });
        // While held, the row shows the DOWNLOADING label.
        assertEquals(label(CacheState.DOWNLOADING), rowStatus(screen, row));

        // Sends the held last byte so the download can finish.
        web.release();
        host.waitFor("the episode downloaded", () -> label(CacheState.DOWNLOADED).equals(rowStatus(screen, row)));
        // Each state once and in this order, since watchStates drops repeats.
        assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), states);
        // The stored file matches the served bytes exactly.
        assertArrayEquals(audio(3 << 20), Files.readAllBytes(new File(cache().getFilePath(served())).toPath()));
    }

    @Test
    public void downloadsFromTheEpisodeScreen() throws Exception
    {
        // 4096 bytes served at once, so the download finishes without a release.
        Activity episode = openEpisode(launchServing(4096, false), remotePosition());

        shadowOf(episode).clickMenuItem(R.id.download);
        host.waitFor("the episode downloaded", () -> label(CacheState.DOWNLOADED).equals(statusText(episode)));
        assertTrue(cache().isStored(served()));

        // The stored episode is offered for deletion there, and deleted.
        host.waitFor("the delete item", () -> shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        host.waitFor("the download deleted", () -> !cache().isStored(served()));
    }

    @Test
    public void downloadAndPlayPlaysTheLocalFile() throws Exception
    {
        // The player's track index equals the list position of the remote episode.
        contextMenu(launchServing(4096, false), remotePosition(), "Download and play");
        host.waitFor("the downloaded episode playing", () -> player().isPlaying() && player().trackIndex == remotePosition());
        // The player uses the cached file rather than the remote address.
        assertTrue(player().isLocalPlayback());
        assertTrue(new File(cache().getFilePath(served())).exists());
    }

    @Test
    public void cancelsADownloadInProgress() throws Exception
    {
        // Held, so the download stays running until cancelled.
        Activity screen = launchServing(4096, true);
        int row = remotePosition();
        contextMenu(screen, row, "Download");
        host.waitFor("the download running", () -> label(CacheState.DOWNLOADING).equals(rowStatus(screen, row)));

        contextMenu(screen, row, "Cancel download");
        host.waitFor("the download cancelled", () -> label(CacheState.CANCELLED).equals(rowStatus(screen, row)));
        // The rest arrives too late: the downloader drops what it wrote.
        File partial = new File(cache().getFilePath(served()));
        web.release();
        host.waitFor("the partial file removed", () -> !partial.exists());
        assertFalse(cache().isStored(served()));
    }

    @Test
    public void deletesADownloadedEpisode() throws Exception
    {
        Activity screen = launchServing(4096, false);
        downloadFromTheList(screen, remotePosition());
        File file = new File(cache().getFilePath(served()));

        // The row's position is looked up again; it is the same remote episode.
        contextMenu(screen, remotePosition(), "Delete download");
        String deleted = host.app.getString(R.string.downloaded_file_deleted);
        host.waitFor("the deleted toast", () -> deleted.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());
        assertFalse(cache().isStored(served()));
        // After deletion the address goes back to READY.
        assertEquals(CacheState.READY, cache().getStatus(served()));
    }

    @Test
    public void cacheSurvivesARestart() throws Exception
    {
        downloadFromTheList(launchServing(4096, false), remotePosition());

        // Restart drops the in-process cache map, so DOWNLOADED after the launch must come from
        // the saved cache file.
        host.restart();
        Activity later = host.launch(listScreen);
        host.waitFor("the saved cache loaded", () -> label(CacheState.DOWNLOADED).equals(rowStatus(later, remotePosition())));
        assertTrue(cache().isStored(served()));
    }

    @Test
    public void failedDownloadsEndInAnError() throws Exception
    {
        // The default play mode makes the episode screen's play button download first, which is
        // why removing storage below refuses it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();
        web = new LocalWebServer();
        // Nothing is served at this path.
        String address = web.address("/missing.mp3");
        Activity episode = openEpisode(launchWithEpisodeAt(address), remotePosition());

        // The server answers 404: the episode screen shows the message, the list toasts it.
        shadowOf(episode).clickMenuItem(R.id.download);
        // The screen's text is the error template filled with the server's reason.
        String message = host.app.getString(R.string.error_message, "HTTP 404 Not Found");
        host.waitFor("the error", () -> cache().getStatus(address) == CacheState.ERROR && message.equals(statusText(episode)));
        assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());

        // No external storage: download and play is refused with its message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        episode.findViewById(R.id.play).performClick();
        // One pump delivers the work; the toast is expected at once, without waiting.
        host.pump();
        assertEquals(host.app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        // The status stays ERROR, so the refused play queued no new download.
        assertEquals(CacheState.ERROR, cache().getStatus(address));
    }

    @Test
    public void sharesAnEpisodeAndThePodcast()
    {
        Activity screen = host.launch(listScreen);
        // The shared text for an episode is its title, a space, and its file address from the
        // first entry.
        String first = episodeTitles().get(0) + " " + array("_track_files")[0];

        contextMenu(screen, 0, "Share");
        assertShared(host.app.getString(R.string.listening_to, first), shadowOf(screen).getNextStartedActivity());

        // Before anything plays the podcast is shared by the app's name, then by what plays.
        shadowOf(screen).clickMenuItem(R.id.share);
        // Before playback the share text names the app.
        assertShared(host.app.getString(R.string.listening_to, host.app.getString(R.string.app_name)), shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.play).performClick();
        host.waitFor("playing", () -> player().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        // Once track 0 plays, the podcast is shared as that episode.
        assertShared(host.app.getString(R.string.listening_to, first), shadowOf(screen).getNextStartedActivity());
    }

    private static void assertShared(String text, Intent intent)
    {
        // A plain text send intent carrying the expected text as its extra.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
