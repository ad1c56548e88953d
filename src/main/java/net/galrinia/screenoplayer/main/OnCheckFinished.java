/*
 * Yes or no answer of an interactor check, delivered as one of two calls.
 */
package net.galrinia.screenoplayer.main;

interface OnCheckFinished {
    void gotTrue();
    void gotFalse();

}
