/*
 * Result of the stored video type check, with one method for each player activity.
 */
package net.galrinia.screenoplayer.main;

public interface OnCheck {
    void chooseVideView();
    void chooseExoPlayer();
}
