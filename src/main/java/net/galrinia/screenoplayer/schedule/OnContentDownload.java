/*
 * Declares a package-private callback that receives a playlist as a JSONObject once a download
 * finishes.
 */
package net.galrinia.screenoplayer.schedule;

import org.json.JSONObject;

interface OnContentDownload {
    void downloadFinished(JSONObject playlistObject);
}
