package com.mivorio.dev5592.app509392;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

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
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> podcasts()
    {
        return Arrays.asList(new Object[][]{
                {"Podcast15576", Podcast15576.class, Podcast15576_Episode.class},
        });
    }

    private final String name;
    private final Class<? extends Activity> listScreen;
    private final Class<? extends Activity> episodeScreen;
    private final Host host = new Host();

    public PodcastJobsTest(String name, Class<? extends Activity> listScreen, Class<? extends Activity> episodeScreen)
    {
        this.name = name;
        this.listScreen = listScreen;
        this.episodeScreen = episodeScreen;
    }

    private String[] array(String suffix)
    {
        Resources res = host.app.getResources();
        return res.getStringArray(res.getIdentifier(name + suffix, "array", host.app.getPackageName()));
    }

    /** The titles of the entries that are episodes (a feed adds its own, and can't be reached here). */
    private List<String> episodeTitles()
    {
        String[] titles = array("_track_titles");
        String[] types = array("_track_types");
        List<String> episodes = new ArrayList<>();
        for (int i = 0; i < titles.length; i++)
        {
            if (!types[i].equalsIgnoreCase("feed")) episodes.add(titles[i]);
        }
        return episodes;
    }

    private AudioService player()
    {
        return host.service(AudioService.class);
    }

    /** Builds the row's context menu as a long press does, and selects the item with that title. */
    private void contextMenu(Activity screen, int position, String title)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        Host.row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle()))
            {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context menu item " + title + " in row " + position);
    }

    private static List<String> texts(View view, List<String> into)
    {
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
        assertEquals(episodeTitles(), Host.rows(screen));

        // The first start saved the built playlist; a later start reads that file.
        File saved = new File(host.app.getFilesDir(), name + "_playlist.json");
        assertTrue(saved.exists());
        String first = episodeTitles().get(0);
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                .replace(first, first + " (saved)").getBytes(StandardCharsets.UTF_8));
        screen.finish();

        Activity later = new Host().launch(listScreen);
        assertEquals(first + " (saved)", Host.rows(later).get(0));
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen()
    {
        Activity screen = host.launch(listScreen);
        Host.row(screen, 1).performClick();

        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(episodeScreen.getName(), intent.getComponent().getClassName());
        Activity episode = Robolectric.buildActivity(episodeScreen, intent).setup().get();
        host.waitFor("the episode's title", () ->
                episodeTitles().get(1).equals(((TextView) episode.findViewById(R.id.title_text)).getText().toString()));
    }

    @Test
    public void controlsAndContextMenuDriveThePlayer()
    {
        Activity screen = host.launch(listScreen);

        screen.findViewById(R.id.play).performClick();
        host.waitFor("playing", () -> player().isPlaying());
        assertTrue(Host.row(screen, 0).isActivated());

        contextMenu(screen, 0, "Pause");
        host.waitFor("paused", () -> player().isPaused());

        screen.findViewById(R.id.next).performClick();
        host.waitFor("the next track", () -> player().trackIndex == 1 && Host.row(screen, 1).isActivated());

        screen.findViewById(R.id.prev).performClick();
        host.waitFor("the previous track", () -> player().trackIndex == 0 && Host.row(screen, 0).isActivated());

        contextMenu(screen, 0, "Stop");
        host.waitFor("stopped", () -> player().isStopped());

        contextMenu(screen, 1, "Play");
        host.waitFor("the second track playing", () -> player().isPlaying() && player().trackIndex == 1);
    }

    @Test
    public void optionsMenuSetsRepeatAndShuffle()
    {
        Activity screen = host.launch(listScreen);
        Playlist playlist = player().getPlaylist();
        assertNotNull(playlist);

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
    public void trackInfoShowsAnAssetEpisode()
    {
        Activity screen = host.launch(listScreen);
        contextMenu(screen, 0, "Track info");

        String title = episodeTitles().get(0);
        host.waitFor("the track info dialog", () ->
        {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && texts(dialog.getWindow().getDecorView(), new ArrayList<>()).contains(title);
        });
        List<String> shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains(array("_track_descriptions")[0]));
    }
}
