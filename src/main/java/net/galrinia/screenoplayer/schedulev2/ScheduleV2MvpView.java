/*
 * Display and screen actions that the presenter drives in response to playback and remote
 * commands.
 */
package net.galrinia.screenoplayer.schedulev2;

public interface ScheduleV2MvpView {

    void loadImage(String path);

    void loadVideo(String path);

    void loadWebPage(String path);

    void stopShowingContent();

    void showInfoSnack(String msg);

    void takeScreenShot();

    void doRefresh();
}
