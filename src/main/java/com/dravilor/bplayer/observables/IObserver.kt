/*
 * Callback for observables; no data is passed, so receivers read the observable's state
 * themselves.
 */
package com.dravilor.bplayer.observables

internal interface IObserver {
    fun onReceiveEvent()
}
