/*
 * Exercises the playlist manager service by calling onHandleIntent directly with load, save,
 * expand and cancel intents. It then checks the broadcasts sent, the static current playlist, the
 * status kept in shared preferences and the files written. Each test subscribes with received(...)
 * before handling an intent, and the later idle() delivers the local broadcasts into those lists.
 * The current playlist is static and shared with AudioService.playlist, so tests set it, or null,
 * explicitly before the step that reads it. The last test repeats expand, save and load on the
 * second manager class, whose actions and broadcasts use their own prefix.
 */
package com.taldadex.haruskahakumati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PlaylistManagerTest extends DeviceTest {

    /**
     * Actions and broadcasts that are not exposed as constants are built from this prefix. SAVED
     * and ERROR are the two broadcasts the tests listen for this way.
     */
    static final String PREFIX = "com.taldadex.haruskahakumati.Audioplayer_1620992804_cc62c2c698.PlaylistManager.";
    static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ERROR = PREFIX + "broadcast.ERROR";
    private Audioplayer_1620992804_cc62c2c698_PlaylistManager manager;

    @Before
    public void createManager() {
        // Only create() is run. onHandleIntent is called directly, so each intent runs
        // synchronously on the test thread.
        manager = Robolectric.buildService(Audioplayer_1620992804_cc62c2c698_PlaylistManager.class).create().get();
    }

    static Playlist playlist(String id, String... files) {
        // Title and description derive from the id: id list gives "Title of list" and "About
        // list".
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Title of " + id);
        builder.description = "About " + id;
        // The same array serves as files, titles, descriptions and track types, so a round trip
        // can be checked array by array.
        return builder.withResources(files, files, files, files).build();
    }

    static Intent expand(String action, String fileName) {
        // Names the four resource arrays to append and the file to save to.
        // EXTRA_SAVE_AFTER_EXPANDING is why the expand test also sees a SAVED broadcast.
        return new Intent(action)
                .putExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_FILENAME, fileName)
                .putExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        // Idling after the intent delivers the broadcasts it sent into the received lists before
        // any assertion.
        idle();
    }

    private Intent save(String fileName) {
        return new Intent(PREFIX + "action.SAVE").putExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_FILENAME, fileName);
    }

    private static List<String> statuses(List<Intent> intents) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : intents) {
            // An intent without this extra adds null. Three failed loads give, for example,
            // NOT_FOUND, STALE, ERROR_LOADING.
            statuses.add(intent.getStringExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_ERROR_STATUS));
        }
        return statuses;
    }

    @Test
    public void aSavedPlaylistLoadsBackFresh() {
        Playlist playlist = playlist("list", "one.mp3", "two.mp3");
        // Save writes the static current playlist, so it must be set first. Clearing it before the
        // load means getCurrentPlaylist can only come from the file.
        Audioplayer_1620992804_cc62c2c698_PlaylistManager.setCurrentPlaylist(playlist);
        List<Intent> saved = received(SAVED);
        List<Intent> loaded = received(Audioplayer_1620992804_cc62c2c698_PlaylistManager.BROADCAST_PLAYLIST_LOADED);

        handle(save("mine"));
        Audioplayer_1620992804_cc62c2c698_PlaylistManager.setCurrentPlaylist(null);
        handle(Audioplayer_1620992804_cc62c2c698_PlaylistManager.createLoadIntent(app, "mine"));

        assertEquals("mine", saved.get(0).getStringExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_FILENAME));
        assertEquals("list", loaded.get(0).getStringExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_PLAYLIST_ID));
        // A file just saved reads back as FRESH, unlike the file backdated in the next test.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1620992804_cc62c2c698_PlaylistManager.readStatus(app));
        Playlist back = Audioplayer_1620992804_cc62c2c698_PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.title, back.title);
        assertEquals(playlist.description, back.description);
        assertArrayEquals(playlist.files, back.files);
        assertArrayEquals(playlist.titles, back.titles);
        assertArrayEquals(playlist.descriptions, back.descriptions);
        assertArrayEquals(playlist.trackTypes, back.trackTypes);
        // Loading also hands the same instance to AudioService.playlist.
        assertSame(back, AudioService.playlist);
    }

    @Test
    public void aLoadThatGivesNoPlaylistSaysWhy() throws Exception {
        new Playlist.PlaylistFile(playlist("old", "one.mp3")).save(app, "stale");
        // Backdated 25 hours (25 × 3,600,000 ms = 90,000,000 ms), which the load reports as STALE.
        assertTrue(app.getFileStreamPath("stale").setLastModified(System.currentTimeMillis() - 25 * 3600000L));
        Files.write(app.getFileStreamPath("binary").toPath(), new byte[] {(byte) 0xff, (byte) 0xfe, (byte) 0xfd});
        List<Intent> notLoaded = received(Audioplayer_1620992804_cc62c2c698_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        List<Intent> errors = received(ERROR);

        handle(Audioplayer_1620992804_cc62c2c698_PlaylistManager.createLoadIntent(app, "absent"));
        // Built by hand rather than with createLoadIntent, so the LOAD action string and filename
        // alone are enough.
        handle(new Intent(PREFIX + "action.LOAD").putExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_FILENAME, "stale"));
        handle(Audioplayer_1620992804_cc62c2c698_PlaylistManager.createLoadIntent(app, "binary"));
        // Four loads give four statuses split between the two broadcasts: three NOT_LOADED and one
        // ERROR.
        handle(Audioplayer_1620992804_cc62c2c698_PlaylistManager.createLoadIntent(app, ""));

        assertEquals(List.of("NOT_FOUND", "STALE", "ERROR_LOADING"), statuses(notLoaded));
        assertEquals(List.of("ERROR_LOADING"), statuses(errors));
    }

    @Test
    public void saveWithoutAPlaylistOrANameFails() {
        List<Intent> errors = received(ERROR);

        // The first save fails because no playlist is current. The second fails because the
        // filename is null.
        handle(save("mine"));
        Audioplayer_1620992804_cc62c2c698_PlaylistManager.setCurrentPlaylist(playlist("list", "one.mp3"));
        handle(save(null));

        assertEquals(List.of("ERROR_SAVING", "ERROR_SAVING"), statuses(errors));
        // Neither failure writes the file.
        assertFalse(app.getFileStreamPath("mine").exists());
    }

    @Test
    public void expandAddsTheResourceTracksAfterTheOldOnesAndSaves() {
        Audioplayer_1620992804_cc62c2c698_PlaylistManager.setCurrentPlaylist(playlist("list", "old.mp3"));
        List<Intent> expanded = received(Audioplayer_1620992804_cc62c2c698_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        List<Intent> saved = received(SAVED);

        // With one old track the result has 1 + track_files.length files: index 0 stays old.mp3
        // and index 1 is the first resource file, with titles aligned the same way. The id and
        // description remain those of the old playlist.
        handle(expand(Audioplayer_1620992804_cc62c2c698_PlaylistManager.ACTION_EXPAND_PLAYLIST, "grown"));

        assertEquals("list", expanded.get(0).getStringExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_PLAYLIST_ID));
        String[] files = app.getResources().getStringArray(R.array.track_files);
        Playlist current = Audioplayer_1620992804_cc62c2c698_PlaylistManager.getCurrentPlaylist();
        assertEquals(1 + files.length, current.files.length);
        assertEquals("old.mp3", current.files[0]);
        assertEquals(files[0], current.files[1]);
        assertEquals(app.getResources().getStringArray(R.array.track_titles)[0], current.titles[1]);
        assertEquals("About list", current.description);
        assertSame(current, AudioService.playlist);
        assertEquals("grown", saved.get(0).getStringExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("grown").exists());
    }

    @Test
    public void expandWithoutACurrentPlaylistFails() {
        List<Intent> errors = received(ERROR);

        // No playlist is current here, so the expand reports ERROR_EXPANDING.
        handle(expand(Audioplayer_1620992804_cc62c2c698_PlaylistManager.ACTION_EXPAND_PLAYLIST, "grown"));

        assertEquals(List.of("ERROR_EXPANDING"), statuses(errors));
    }

    @Test
    public void cancelEndsTheLoadOrExpandUnderWay() throws Exception {
        new Playlist.PlaylistFile(playlist("list", "one.mp3")).save(app, "mine");
        List<Intent> errors = received(ERROR);

        // CANCEL goes through onStartCommand rather than onHandleIntent. The load and the expand
        // that follow each end as cancelled, in that order.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        handle(Audioplayer_1620992804_cc62c2c698_PlaylistManager.createLoadIntent(app, "mine"));
        Audioplayer_1620992804_cc62c2c698_PlaylistManager.setCurrentPlaylist(playlist("list", "one.mp3"));
        handle(expand(Audioplayer_1620992804_cc62c2c698_PlaylistManager.ACTION_EXPAND_PLAYLIST, "grown"));

        // Only the first two statuses are checked, so anything broadcast after them does not
        // matter.
        assertEquals(List.of("CANCELLED_LOADING", "CANCELLED_EXPANDING"), statuses(errors).subList(0, 2));
    }

    @Test
    public void otherComponentsReadTheStatus() throws Exception {
        // Before any intent has run, the stored status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1620992804_cc62c2c698_PlaylistManager.readStatus(app));
        Files.write(app.getFileStreamPath("text").toPath(), "no playlist here\n".getBytes());

        // Text that is not a playlist stops the load without an error, so the status stays LOADING.
        handle(Audioplayer_1620992804_cc62c2c698_PlaylistManager.createLoadIntent(app, "text"));

        // LOADING counts as loading-or-expanding, but not as expanding or as saving-or-expanding.
        assertTrue(Audioplayer_1620992804_cc62c2c698_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1620992804_cc62c2c698_PlaylistManager.isExpanding(app));
        assertFalse(Audioplayer_1620992804_cc62c2c698_PlaylistManager.isSavingOrExpanding(app));
        // The raw status lives under the key STATUS in the manager's preferences, read here with
        // mode 0 (MODE_PRIVATE).
        assertEquals("LOADING", app.getSharedPreferences(Audioplayer_1620992804_cc62c2c698_PlaylistManager.getPreferencesName(), 0)
                .getString("STATUS", null));
    }

    @Test
    public void theOtherManagerLoadsExpandsAndSavesToo() {
        String prefix = "com.taldadex.haruskahakumati.Audioplayer_1620992801_ca9a1b76c1.PlaylistManager.";
        Audioplayer_1620992801_ca9a1b76c1_PlaylistManager other =
                Robolectric.buildService(Audioplayer_1620992801_ca9a1b76c1_PlaylistManager.class).create().get();
        Audioplayer_1620992801_ca9a1b76c1_PlaylistManager.setCurrentPlaylist(playlist("list", "old.mp3"));
        List<Intent> done = received(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.PLAYLIST_LOADED");

        // No idle() between steps. The one idle() below delivers all three broadcasts, expanded,
        // saved and loaded, which is why done holds exactly 3.
        other.onHandleIntent(expand(prefix + "action.EXPAND", "other"));
        Playlist expanded = Audioplayer_1620992801_ca9a1b76c1_PlaylistManager.getCurrentPlaylist();
        // The expanded playlist is handed to AudioService right away, before any broadcast is
        // delivered.
        assertSame(expanded, AudioService.playlist);
        Audioplayer_1620992801_ca9a1b76c1_PlaylistManager.setCurrentPlaylist(null);
        other.onHandleIntent(Audioplayer_1620992801_ca9a1b76c1_PlaylistManager.createLoadIntent(app, "other"));
        idle();

        assertEquals(3, done.size());
        String[] files = app.getResources().getStringArray(R.array.track_files);
        assertEquals("old.mp3", expanded.files[0]);
        // The last expanded file is the last resource file, so the resource tracks were appended
        // after old.mp3.
        assertEquals(files[files.length - 1], expanded.files[expanded.files.length - 1]);
        assertEquals("About list", expanded.description);
        Playlist loaded = Audioplayer_1620992801_ca9a1b76c1_PlaylistManager.getCurrentPlaylist();
        // Loaded from the file named other, the playlist keeps the id and files of the expanded
        // one.
        assertEquals("list", loaded.playlistId);
        assertArrayEquals(expanded.files, loaded.files);
        assertSame(loaded, AudioService.playlist);
    }
}
