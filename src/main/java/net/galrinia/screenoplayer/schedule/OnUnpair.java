/*
 * Declares a package-private callback with a single doRefresh method.
 */
package net.galrinia.screenoplayer.schedule;

interface OnUnpair {
    void doRefresh();

}
