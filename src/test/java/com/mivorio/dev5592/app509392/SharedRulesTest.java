/*
 * Checks, one rule at a time, what the podcast jobs rely on: playlist save and load, the playlist
 * manager's judgement of a saved file's age, building a playlist from files and feeds, next and
 * previous at the ends, a player switching podcasts, and the audio cache map's persistence,
 * eviction and merge. It also checks the parsers and formatters for Shoutcast pages, feed dates
 * and playing times, and the ringtone service. Most tests call the classes directly, while the
 * manager, player, cache and ringtone services run through Robolectric. The manager's static
 * current playlist is cleared after every test and again before every load, so no load can satisfy
 * a later check.
 */
package com.mivorio.dev5592.app509392;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev5592.app509392.CacheItem.CacheState;
import com.mivorio.dev5592.app509392.stub.LocalWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The shared rules the podcasts' jobs rest on, where a fault would not show in PodcastJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest
{
    /**
     * One day in milliseconds: 24 × 60 × 60000 = 86,400,000, and the long literal makes the
     * product a long.
     */
    private static final long DAY = 24 * 60 * 60000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /** The manager's loads leave their playlist in a static that the screens read. */
    @After
    public void forgetLoadedPlaylist()
    {
        // Null means no playlist is loaded, which is also the state load's check expects after any
        // result but FRESH.
        Podcast15576_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Playlist playlistOf(int count)
    {
        List<AudioItem> items = new ArrayList<>();
        // Each item is an asset named ep<i>.mp3 titled Ep <i> with an empty description, so
        // playlistOf(3) gives ep0.mp3 to ep2.mp3.
        for (int i = 0; i < count; i++) items.add(new AudioItem(AudioItem.TrackType.ASSET, "ep" + i + ".mp3", "Ep " + i, ""));
        return new Playlist("rules", "Rules", items);
    }

    @Test
    public void playlistKeepsItsEpisodesAndModesThroughSaveAndLoad() throws Exception
    {
        // The second item carries every detail a feed can set, so the round trip checks that each
        // one is written and read back.
        AudioItem episode = new AudioItem(AudioItem.TrackType.REMOTE, "http://host/show/ep.mp3", "From the feed", "About it");
        episode.album = "The Show";
        episode.artist = "Someone";
        episode.date = "Tue, 03 Jun 2008 11:05:30 GMT";
        // duration is in seconds: 3723 is 1 h 2 min 3 s, as formatSeconds shows further down.
        episode.duration = 3723;
        Playlist playlist = new Playlist("rules", "Rules", Arrays.asList(new AudioItem(AudioItem.TrackType.ASSET, "ep0.mp3", "Ep 0", ""), episode));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // save writes the playlist, its modes and its current index under the given name in the
        // app's files directory, and load followed by readPlaylist rebuilds it from that file.
        new Playlist.PlaylistLoader(playlist).save(app, "rules_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "rules_playlist.json");
        Playlist loaded = loader.readPlaylist(app);
        // matches must accept the loaded playlist against the original, and the item's fields are
        // then checked one by one.
        assertTrue(loaded.matches(playlist));
        AudioItem item = loaded.getItem(1);
        assertEquals(Arrays.asList("From the feed", "About it", "The Show", "Someone", "Tue, 03 Jun 2008 11:05:30 GMT", 3723),
                Arrays.asList(item.title, item.description, item.album, item.artist, item.date, item.duration));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
        // Details never set stay unset, not the text "null".
        assertNull(loaded.activityClassName);
    }

    /** Loads the saved playlist, written ageMillis ago, through the podcast's manager with maxAge. */
    private PlaylistStatus loadAged(long ageMillis, long maxAge) throws Exception
    {
        // The saver's timestamp is the save time written into the file, which loadAged rewrites in
        // the JSON so the file looks older.
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlistOf(2));
        saver.save(app, "aged_playlist.json");
        File file = new File(app.getFilesDir(), "aged_playlist.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The replace needs the text "timestamp": followed directly by the number. If the saved
        // format spaced it differently, nothing would be replaced and the file would stay new. For
        // example, an ageMillis of 2 * DAY stores a time two days before the save.
        Files.write(file.toPath(), json.replace("\"timestamp\":" + saver.timestamp, "\"timestamp\":" + (saver.timestamp - ageMillis))
                .getBytes(StandardCharsets.UTF_8));
        return load("aged_playlist.json", maxAge);
    }

    private PlaylistStatus load(String filename, long maxAge)
    {
        // Clearing first ensures that a playlist left by an earlier load cannot satisfy the check
        // below.
        Podcast15576_PlaylistManager.setCurrentPlaylist(null);
        // The LOAD action is built from the manager's prefix, with the file name and maximum age
        // as extras. onHandleIntent is called directly, so the load runs on this thread before the
        // status is read.
        Intent intent = new Intent(Podcast15576_PlaylistManager.getActionPrefix() + "action.LOAD")
                .putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.FILENAME", filename)
                .putExtra("com.mivorio.dev5592.app509392.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        Robolectric.buildService(Podcast15576_PlaylistManager.class).create().get().onHandleIntent(intent);
        PlaylistStatus status = Podcast15576_PlaylistManager.readStatus(app);
        // A playlist is left loaded exactly when the status is FRESH, so STALE and NOT_FOUND must
        // leave none.
        assertEquals(status == PlaylistStatus.FRESH, Podcast15576_PlaylistManager.getCurrentPlaylist() != null);
        return status;
    }

    @Test
    public void playlistManagerJudgesTheSavedPlaylistsAge() throws Exception
    {
        // A file 60,000 ms old is fresh against a one-day limit, while one two days old is stale.
        assertEquals(PlaylistStatus.FRESH, loadAged(60000, DAY));
        assertEquals(PlaylistStatus.STALE, loadAged(2 * DAY, DAY));
        // A max age of 0, as the screens ask, never finds a playlist stale.
        assertEquals(PlaylistStatus.FRESH, loadAged(30 * DAY, 0));
        // Saved "in the future": the clock was wrong, so the file is not trusted.
        assertEquals(PlaylistStatus.STALE, loadAged(-DAY, DAY));
        // A name that was never saved reports NOT_FOUND, even with no age limit.
        assertEquals(PlaylistStatus.NOT_FOUND, load("never_saved.json", 0));
    }

    @Test
    public void builderReadsAFeedAndSkipsOneItCannotReach() throws Exception
    {
        try (LocalWebServer web = new LocalWebServer())
        {
            // The feed holds two usable items and one with no enclosure, which must be dropped.
            // The second enclosure's URL has spaces around it that must be trimmed.
            String feed = web.serve("/feed.xml", "application/rss+xml", ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                    + "<title>The Show</title><itunes:author>Someone</itunes:author>"
                    + "<item><title>One</title><enclosure url=\"http://host/one.mp3\"/><itunes:duration>1:02:03</itunes:duration></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Two</title><itunes:summary>Sum</itunes:summary><enclosure url=\" http://host/two.mp3 \"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
            // The files mix an asset, the served feed, a feed address the server does not serve
            // and a direct remote URL. The unreachable feed adds no entry and does not stop the
            // build, and the descriptions array may be empty.
            String[] files = {"ep0.mp3", feed, web.address("/gone.xml"), "http://host/extra.mp3"};
            Playlist playlist = new Playlist.PlaylistBuilder("rules", "Rules")
                    .addTracks(files, new String[]{"Ep 0", "Feed", "Gone", "Extra"}, new String[0], new String[]{"asset", "Feed", "feed", ""})
                    .build();

            List<String> uris = new ArrayList<>();
            // Each entry is recorded as its type and URI, so the expected list shows the feed's
            // items taking the feed's place in order and the URL with an empty type becoming
            // REMOTE.
            for (int i = 0; i < playlist.size(); i++) uris.add(playlist.getItem(i).type + " " + playlist.getUri(i));
            assertEquals(Arrays.asList("ASSET ep0.mp3", "REMOTE http://host/one.mp3", "REMOTE http://host/two.mp3", "REMOTE http://host/extra.mp3"), uris);
            AudioItem one = playlist.getItem(1);
            // Album and artist come from the channel's title and itunes:author, and 1:02:03 is
            // read as 3723 seconds.
            assertEquals(Arrays.asList("One", "The Show", "Someone", 3723), Arrays.asList(one.title, one.album, one.artist, one.duration));
            assertEquals("Sum", playlist.getItem(2).description);
        }
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode()
    {
        Playlist playlist = playlistOf(3);
        playlist.setCurrentIndex(2);
        // Repeat off: the list runs out after the last track, and the player stops.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        // Returning -1 leaves the current index where it was.
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, the same step wraps from index 2 to 0.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));

        // One track: a finished track plays again, but a skip still moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        // MANUAL marks a skip: under ONE_TRACK it moves from 0 to 1, whereas COMPLETED returned 0
        // again.
        assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.setCurrentIndex(0);
        // From index 0, previous wraps to the last index, 2, here with the repeat mode still
        // ONE_TRACK.
        assertEquals(2, playlist.previous());
    }

    @Test
    public void aPodcastPlayedAfterAnotherStoppedStartsAtItsOwnTrack()
    {
        Host host = new Host();
        // host.service gives the running AudioService, so its track index and playlist can be read
        // directly.
        AudioService player = host.service(AudioService.class);
        Activity other = host.launch(Podcast15577.class);
        other.findViewById(R.id.play).performClick();
        // Play and then next put the other podcast on its second track, index 1, before it is
        // stopped.
        other.findViewById(R.id.next).performClick();
        host.waitFor("the other podcast's second track", () -> player.isPlaying() && player.trackIndex == 1);
        Playlist others = player.getPlaylist();
        other.findViewById(R.id.stop).performClick();
        host.waitFor("stopped", player::isStopped);

        Activity screen = host.launch(Podcast15576.class);
        screen.findViewById(R.id.play).performClick();
        // After the switch, the player must hold a different playlist object and start at index 0,
        // not resume at the other podcast's index 1.
        host.waitFor("its own first track playing", () -> player.isPlaying() && player.trackIndex == 0
                && player.getPlaylist() != others);
    }

    @Test
    public void aRefusedDownloadLeavesNoForegroundNotification()
    {
        AudioCacheService cache = new Host().service(AudioCacheService.class);
        // With storage removed, downloadFile returns false, and the service must still leave the
        // foreground so that no notification stays behind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.downloadFile("http://127.0.0.1/episode.mp3", false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheMapKeepsEachEntryThroughSaveAndLoad() throws Exception
    {
        // The first argument is the capacity, as the eviction test shows, and the removal listener
        // may be null.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath("http://host/a.mp3", "/cache/a.mp3");
        map.setDownloaded("http://host/a.mp3", true);
        // Entry a is downloaded with a path and 1234 of progress, while b only has progress 5000
        // and PAUSED, with no path or downloaded flag.
        map.setProgressWithStatus("http://host/a.mp3", 1234, CacheState.DOWNLOADED);
        map.setProgressWithStatus("http://host/b.mp3", 5000, CacheState.PAUSED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // save writes to any output stream and load reads the same bytes back with a capacity, so
        // the round trip runs in memory.
        map.save(out);

        AudioCacheMap loaded = AudioCacheMap.load(new ByteArrayInputStream(out.toByteArray()), 10);
        assertEquals(CacheState.DOWNLOADED, loaded.getStatus("http://host/a.mp3"));
        assertTrue(loaded.isDownloaded("http://host/a.mp3"));
        assertEquals("/cache/a.mp3", loaded.getFilePath("http://host/a.mp3"));
        assertEquals(1234, loaded.getProgress("http://host/a.mp3"));
        assertEquals(CacheState.PAUSED, loaded.getStatus("http://host/b.mp3"));
        assertEquals(5000, loaded.getProgress("http://host/b.mp3"));
        // Progress alone does not mark b as downloaded.
        assertFalse(loaded.isDownloaded("http://host/b.mp3"));
        // An address not in the cache is its own path: the player streams it from there.
        assertEquals("http://host/c.mp3", loaded.getFilePath("http://host/c.mp3"));
        assertEquals(CacheState.NONE, loaded.getStatus("http://host/c.mp3"));
    }

    @Test
    public void cacheMapDropsTheLeastRecentlyUsedEntryAndDeletesItsDownload() throws Exception
    {
        File download = new File(app.getFilesDir(), "a.mp3");
        // A real file is written so that eviction's deletion of a downloaded entry's file can be
        // observed.
        Files.write(download.toPath(), new byte[]{1, 2, 3});
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        map.setFilePath("a", download.getPath());
        map.setDownloaded("a", true);
        map.setStatus("b", CacheState.READY);
        // Reading a's status counts as a use, so b becomes the least recently used of the two.
        map.getStatus("a");

        // A third key in a map of capacity 2 evicts b, which has no download, so the file stays
        // and the listener is not called for b.
        map.setStatus("c", CacheState.READY);
        assertFalse(map.contains("b"));
        assertTrue(download.exists());

        // Now a is the oldest entry: adding d evicts it, deletes its file and reports it once, as
        // "a true".
        map.setStatus("d", CacheState.READY);
        assertFalse(map.contains("a"));
        assertFalse(download.exists());
        assertEquals(Arrays.asList("a true"), deleted);
    }

    @Test
    public void cacheMapMergeKeepsWhatTheOtherMapDoesNotHold()
    {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setFilePath("a", "/cache/a.mp3");
        loaded.setDownloaded("a", true);
        loaded.setProgressWithStatus("a", 700, CacheState.DOWNLOADED);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setStatus("a", CacheState.PLAYING);
        current.setStatus("b", CacheState.QUEUED);

        // merge takes the other map's status for a shared key but keeps this map's downloaded
        // flag, path and progress. It also adds keys that only the other map holds, such as b.
        loaded.merge(current);
        assertEquals(CacheState.PLAYING, loaded.getStatus("a"));
        assertTrue(loaded.isDownloaded("a"));
        assertEquals("/cache/a.mp3", loaded.getFilePath("a"));
        assertEquals(700, loaded.getProgress("a"));
        assertEquals(CacheState.QUEUED, loaded.getStatus("b"));
    }

    @Test
    public void shoutcastStatusPageIsReadOrRefused()
    {
        // The body holds six comma-separated numbers followed by the song title, and the title
        // keeps its own commas because everything after the sixth comma belongs to it.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY bgcolor=\"#000\">12,1,40,500,9,128,Artist, The - Song, Part 2</body></html>");
        // In order, the numbers are current listeners, status, peak listeners, max listeners,
        // unique listeners and bitrate.
        assertEquals(Arrays.asList(12, 1, 40, 500, 9, 128),
                Arrays.asList(info.currentListeners, info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Artist, The - Song, Part 2", info.getSongTitle());

        // A body with no such list, or with non-numbers in the numeric fields, parses to null.
        assertNull(ShoutcastInfo.parse("<html><body>404 Not Found</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>one,two,3,4,5,6,Song</body></html>"));
    }

    @Test
    public void feedDatesAreReadAndJunkIsRefused()
    {
        // The expected values are milliseconds since the epoch in UTC.
        assertEquals(1212491130000L, DateParser.parse("Tue, 03 Jun 2008 11:05:30 GMT").getTime());
        // Feeds often give the wrong weekday: the date still counts.
        assertEquals(1212491130000L, DateParser.parse("Mon, 03 Jun 2008 11:05:30 GMT").getTime());
        // With +0200, 13:00 local time is 11:00 UTC, which is 11 × 3,600,000 = 39,600,000 ms after
        // the next line's midnight UTC value. The spaces around the string are ignored.
        assertEquals(1033556400000L, DateParser.parse(" Wed, 02 Oct 2002 13:00:00 +0200 ").getTime());
        assertEquals(1033516800000L, DateParser.parse("2002-10-02T00:00:00Z").getTime());
        assertNull(DateParser.parse("soon"));
        // Text after a valid date makes the whole string rejected rather than partly read.
        assertNull(DateParser.parse("2002-10-02 and more"));
    }

    @Test
    public void playingTimesTurnAtTheMinuteAndTheHour()
    {
        // Negative times show as 0:00.
        assertEquals("0:00", TimeFormatter.format(-5000));
        // Fields are truncated, not rounded, so 59,999 ms is still 0:59.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        // From one hour on, the hour field appears and the minutes are padded to two digits.
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // formatSeconds takes seconds: 3723 = 3600 + 2 × 60 + 3.
        assertEquals("1:02:03", TimeFormatter.formatSeconds(3723));
    }

    /** The intent Podcast15576.setAsSound starts the service with. */
    private static Intent setAsSound(Application app, AudioItem item, int ringtoneType)
    {
        // The item, the folder and the ringtone type each travel as an extra under the service's
        // own key.
        return new Intent(app, SetRingtoneService.class)
                .putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.AUDIO_FOLDER", "")
                .putExtra("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    }

    @Test
    public void ringtoneServiceSetsABundledEpisodeAndRefusesOneNotDownloaded()
    {
        Application app = RuntimeEnvironment.getApplication();
        List<String> results = new ArrayList<>();
        // The filter takes both the success and the error actions, so the order of the results can
        // be checked.
        IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev5592.app509392.SetRingtoneService.ERROR");
        // Adding the default category to the filter lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Only the part after the last dot is kept, so the results read RINGTONE_SET or
                // ERROR.
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        // The podcast's first bundled track file, which the service can set without any download.
        String asset = app.getResources().getStringArray(R.array.Podcast15576_track_files)[0];
        Robolectric.buildIntentService(SetRingtoneService.class,
                setAsSound(app, new AudioItem(AudioItem.TrackType.ASSET, asset, "Episode", null), RingtoneManager.TYPE_ALARM))
                .create().handleIntent();
        // A remote item the cache does not hold has no local file, so the service must broadcast
        // ERROR and leave the ringtone unset.
        Robolectric.buildIntentService(SetRingtoneService.class,
                setAsSound(app, new AudioItem(AudioItem.TrackType.REMOTE, "http://127.0.0.1:9/ep.mp3", "Remote", null), RingtoneManager.TYPE_RINGTONE))
                .create().handleIntent();
        // Local broadcasts are delivered on the main looper, so it is idled before the results are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // There is one result per handled intent, in the order the intents were handled.
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), results);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
