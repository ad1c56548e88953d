/*
 * Reports one upload's result: apiSuccess on a server response, error otherwise.
 */
package net.galrinia.screenoplayer.helpers.analyticslogger;

interface OnUploadComplete {
    void apiSuccess();

    void error();
}
