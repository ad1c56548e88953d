/*
 * Declares a package-private callback with methods for showing status messages, starting image or
 * video playback, showing HTML content and stopping content.
 */
package net.galrinia.screenoplayer.schedule;

interface OnPlaying {
    void showNoNewPlaylists();

    void showContentNotSupported();

    void showWithTillDownloadComplete();

    void showHtmlContent(String filePath);

    void stopShowingContent(String content);

    void playImage(String content);

    void playVideo(String content);

    void showInfoSnack(String content);
}
