/*
 * Declares a package-private callback with a single method that loads schedule playlists.
 */
package net.galrinia.screenoplayer.schedule;

interface OnPlaylistLoadFinished {
    void loadSchedulePlaylists();

}
