package com.quavero.ringtoneherovoiceml.savagee;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks.
 * API SKELETON: the members the screens and managers call; the bodies are written in the
 * playback issue.
 */
public class AudioService extends Service {

    enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    /** Track to play once a pending playlist arrives; callers reset it to 0. */
    int startIndex;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    Playlist getPlaylist() {
        return null;
    }

    void setPlaylist(Playlist playlist) {
    }

    void setAutoPlay(boolean autoPlay) {
    }

    AudioItem getCurrentItem() {
        return null;
    }

    PlayerState getState() {
        return PlayerState.Stopped;
    }

    int getDuration() {
        return -1;
    }

    int getPosition() {
        return -1;
    }

    void seekTo(int millis) {
    }

    boolean hasTrack() {
        return false;
    }

    boolean isPlaying() {
        return false;
    }

    boolean isPaused() {
        return false;
    }

    boolean isStopped() {
        return true;
    }

    boolean isStreaming() {
        return false;
    }

    String getNowPlayingText() {
        return "";
    }

    Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
    }

    Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return "";
    }

    String getPauseAction() {
        return "";
    }

    String getStopAction() {
        return "";
    }

    String getNextAction() {
        return "";
    }

    String getPrevAction() {
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
