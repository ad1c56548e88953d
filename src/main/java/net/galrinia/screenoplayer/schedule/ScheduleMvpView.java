/*
 * Screen operations for the schedule feature: showing images, videos, HTML or status messages,
 * stopping shown content, and the refresh, screenshot and player-load requests.
 */
package net.galrinia.screenoplayer.schedule;

interface ScheduleMvpView {


    void loadCheckSchedule();

    void showInfoSnack(String message);

    void showWaithTillDownloadComplete();

    void showNoNewPlaylists();

    void loadPlayer();

    void showImageView(String localFilePath);

    void showVideoView(String localFilePath);

    void showContentNotSupported();

    void stopShowingContent(String type);

    void doRefresh();

    void takeScreenShot();

    void showHtmlContent(String url);

}
