/*
 * Drives the app's screens under Robolectric to check how the settings screen, an email action,
 * Glide's configuration and the custom views behave once wired into activities. The preferences
 * test follows one change from the settings screen's list preference, through
 * PodcastPreferences.getPlayMode, to the service the episode screen starts on play. The view tests
 * build each layout directly, give it window insets, then measure it, lay it out and draw it into
 * a bitmap whose pixels are read back. A shared Host supplies the application, launches activities
 * and pumps queued work between steps.
 */
package com.mivorio.dev5592.app509392;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen, the email action, Glide's module and the custom views, each as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndViewsTest
{
    /**
     * JUnit makes a new test instance for each method, so each test gets its own Host.
     */
    private final Host host = new Host();

    @Test
    public void preferencesSetThePlayModeThatTheEpisodeScreenUses()
    {
        Activity list = host.launch(Podcast15576.class);
        // Choosing the menu item only records the started intent, so the settings activity is then
        // built from that same intent.
        shadowOf(list).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();

        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With no value stored yet, both the summary and the mode read back show the stream
        // default.
        assertEquals(settings.getString(R.string.play_mode_stream), playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(settings));

        // The user picks the other choice in the list's dialog.
        fragment.getPreferenceScreen().onItemClick(null, null, playMode.getOrder(), 0);
        // Pumping lets the list preference's dialog appear before it is fetched as the latest
        // dialog.
        host.pump();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 1 is the list's second entry, which the asserts below expect to be
        // download-and-play.
        shadowOf(dialog).clickOnItem(1);
        // Pump again so the chosen value is stored and the summary is updated before they are
        // read.
        host.pump();
        assertEquals(settings.getString(R.string.play_mode_download_and_play), playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD_AND_PLAY, PodcastPreferences.getPlayMode(settings));

        // The up button finishes the settings screen rather than starting another activity.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        // Back on the list, the remote episode's screen now downloads it before playing it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 2 is the remote episode. Storage is marked mounted just before this because the
        // cache service refuses a download when storage is removed, as SharedRulesTest shows.
        Host.row(list, 2).performClick();
        Activity episode = Robolectric.buildActivity(Podcast15576_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The episode screen fills its title after setup, so the test waits for the title instead
        // of reading it at once.
        host.waitFor("the remote episode's screen", () ->
                "Episode 3".equals(((TextView) episode.findViewById(R.id.title_text)).getText().toString()));
        episode.findViewById(R.id.play).performClick();
        // In download-and-play mode, play must start the downloader with the episode's address and
        // must never send a PLAY action; the loop checks both over every started service.
        List<Intent> started = shadowOf(host.app).getAllStartedServices();
        Intent download = null;
        for (Intent service : started)
        {
            if (service.getComponent().getClassName().equals(FileDownloader.class.getName())) download = service;
            assertFalse(started.toString(), "com.mivorio.dev5592.app509392.audio.action.PLAY".equals(service.getAction()));
        }
        // The started list is the failure message, so a missing downloader shows what was started
        // instead.
        assertNotNull(started.toString(), download);
        assertEquals("http://host/show/ep3.mp3", download.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI"));
    }

    @Test
    public void emailActionOpensAnEmailWithItsStrings()
    {
        // runIntent is given the application, so the started activity is read from the
        // application's shadow.
        new Email19439().runIntent(host.app);

        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The address goes into a mailto URI with no fragment, while the subject and body travel
        // as extras.
        assertEquals(Uri.fromParts("mailto", host.app.getString(R.string.Email19439_address), null), intent.getData());
        assertEquals(host.app.getString(R.string.Email19439_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(host.app.getString(R.string.Email19439_text), intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Glide's part: the module named in the manifest's meta-data sets the builder's decode format. */
    @Test
    public void glideModuleFromTheManifestDecodesArgb8888()
    {
        // ManifestParser reads the modules named in the application's manifest meta-data, and
        // exactly one is expected.
        List<GlideModule> modules = new ManifestParser(host.app).parse();
        assertEquals(1, modules.size());
        List<DecodeFormat> formats = new ArrayList<>();
        // The anonymous builder records every decode format set on it, so the assert sees both the
        // number of calls and the value.
        modules.get(0).applyOptions(host.app, new GlideBuilder(host.app)
        {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format)
            {
                formats.add(format);
                return this;
            }
        });
        assertEquals(Arrays.asList(DecodeFormat.PREFER_ARGB_8888), formats);
    }

    @Test
    public void listScreenHasAScrollingTitleAndAListThatLetsGoOfItsAdapter()
    {
        Activity screen = host.launch(Podcast15576.class);

        TextView title = (TextView) screen.findViewById(R.id.track_title);
        assertTrue(title instanceof ScrollingTextView);
        // Focus goes to the list, yet the title must still report itself focused, which its
        // marquee needs in order to keep scrolling.
        screen.findViewById(R.id.recycler).requestFocus();
        assertTrue(title.isFocused());
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());

        ViewGroup list = Host.list(screen);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(((DetachingRecyclerView) list).getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        // Once it is removed from its parent, the list must have let go of its adapter and hold no
        // child views.
        assertNull(((DetachingRecyclerView) list).getAdapter());
        assertEquals(0, list.getChildCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimInsetsFrameLayoutDrawsItsScrimOverTheInsets()
    {
        // NATIVE graphics mode makes the canvas really draw, so the scrim's pixels can be read
        // back.
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(host.app, redScrim());
        List<Rect> told = new ArrayList<>();
        // The callback receives each inset rectangle the layout is given, and the shared check
        // expects exactly one.
        layout.setOnInsetsCallback(told::add);
        assertScrimOverInsets(layout, told);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimInsetsLinearLayoutDrawsItsScrimOverTheInsets()
    {
        ScrimInsetsLinearLayout layout = new ScrimInsetsLinearLayout(host.app, redScrim());
        List<Rect> told = new ArrayList<>();
        layout.setOnInsetsCallback(told::add);
        assertScrimOverInsets(layout, told);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimInsetsRelativeLayoutDrawsItsScrimOverTheInsets()
    {
        ScrimInsetsRelativeLayout layout = new ScrimInsetsRelativeLayout(host.app, redScrim());
        List<Rect> told = new ArrayList<>();
        layout.setOnInsetsCallback(told::add);
        assertScrimOverInsets(layout, told);
    }

    private static AttributeSet redScrim()
    {
        // insetForeground is opaque red, so any scrim pixel reads back as Color.RED.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
    }

    /**
     * Given insets of 10 at the top and 20 on the left, the layout tells its callback and draws its
     * red scrim there, and nothing elsewhere.
     */
    private static void assertScrimOverInsets(ViewGroup layout, List<Rect> told)
    {
        // Insets.of takes left, top, right and bottom, so this is 20 on the left and 10 at the
        // top, reported back as Rect(20, 10, 0, 0).
        layout.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(20, 10, 0, 0)).build());
        assertEquals(List.of(new Rect(20, 10, 0, 0)), told);

        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // Pixel (50, 5) lies in the top strip above y 10 and (10, 50) in the left strip left of x
        // 20. Pixels (50, 50) and (95, 95) lie in neither strip, so they must stay transparent.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(10, 50));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(95, 95));
    }
}
