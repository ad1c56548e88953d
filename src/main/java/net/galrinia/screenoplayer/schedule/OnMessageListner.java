/*
 * Declares an empty package-private interface that has no methods at all.
 */
package net.galrinia.screenoplayer.schedule;

interface OnMessageListner {
}
