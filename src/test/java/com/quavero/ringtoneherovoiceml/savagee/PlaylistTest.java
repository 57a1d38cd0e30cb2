/*
 * Tests for the playlist's index navigation: moving forward under each repeat mode, stepping back,
 * shuffling and rejecting out-of-range positions. Each test builds a fresh three-track playlist
 * through the expander, then moves its current index and reads it back, so no state is carried
 * between tests.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistTest {

    /**
     * Builds a playlist of three asset tracks with valid indexes 0 to 2, using the expander so the
     * repeat mode is set before build().
     */
    private static Playlist playlist(Playlist.RepeatMode mode) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "folder");
        e.repeatMode = mode;
        return e.expand(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
    }

    /**
     * Sets the start index, advances once for the given reason and returns where the playlist
     * ended up.
     */
    private static int advanceFrom(Playlist.RepeatMode mode, int index, Playlist.AdvanceReason reason) {
        Playlist p = playlist(mode);
        p.setCurrentIndex(index);
        p.advance(reason);
        return p.getCurrentIndex();
    }

    @Test
    public void advanceAtTheEndFollowsTheRepeatMode() {
        Playlist.AdvanceReason ended = Playlist.AdvanceReason.COMPLETED;
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        // At the last track with repeat off, a completed track leaves the index at 2 instead of
        // running past the end.
        assertEquals(2, advanceFrom(Playlist.RepeatMode.OFF, 2, ended));
        assertEquals(0, advanceFrom(Playlist.RepeatMode.ALL_TRACKS, 2, ended));
        assertEquals(2, advanceFrom(Playlist.RepeatMode.ONE_TRACK, 2, ended));
        // ONE_TRACK repeats a track that ended, but the user can still move on.
        assertEquals(0, advanceFrom(Playlist.RepeatMode.ONE_TRACK, 0, ended));
        // A manual advance ignores ONE_TRACK and moves on, while ALL_TRACKS wraps from the last
        // track back to 0.
        assertEquals(1, advanceFrom(Playlist.RepeatMode.ONE_TRACK, 0, manual));
        assertEquals(0, advanceFrom(Playlist.RepeatMode.ALL_TRACKS, 2, manual));
    }

    @Test
    public void previousWrapsOnlyWhenRepeatingAll() {
        Playlist p = playlist(Playlist.RepeatMode.OFF);
        p.setCurrentIndex(1);
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        // With repeat off, previous() at index 0 stays at 0; after switching to ALL_TRACKS the
        // same call wraps to the last index.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        Playlist p = playlist(Playlist.RepeatMode.OFF);
        p.setCurrentIndex(1);
        AudioItem current = p.getCurrentItem();
        // Several shuffles in a row guard against a single lucky ordering, and the size check
        // shows shuffling neither drops nor duplicates items.
        for (int i = 0; i < 10; i++) {
            p.shuffle();
            assertSame(current, p.getCurrentItem());
        }
        assertEquals(3, p.size());
    }

    @Test
    public void indexesOutOfRangeAreNotValid() {
        Playlist p = playlist(Playlist.RepeatMode.OFF);
        assertTrue(p.isValidIndex(2));
        assertFalse(p.isValidIndex(3));
        assertFalse(p.isValidIndex(-1));
        assertNull(p.getItem(3));
        // Setting an index past the end leaves the current index at -1, and -1 is still not
        // reported as a current index.
        p.setCurrentIndex(3);
        assertEquals(-1, p.getCurrentIndex());
        assertFalse(p.isCurrentIndex(-1));
    }
}
