/*
 * Callback for playback events: downloading notice, stop, and HTML, video or image playback.
 */
package net.galrinia.screenoplayer.schedulev2;

public interface OnPlayer {
    void showContentDownloading(String content);
    void stopShowingContent();
    void playHtmlContent(String url);
    void playVideoContent(String path);
    void playImageContent(String path);
}
