/*
 * Implementers supply the observer list; these defaults register, unregister and notify observers
 * in insertion order without passing any data.
 */
package com.dravilor.bplayer.observables

internal interface IObservable {
    val observers: ArrayList<IObserver>

    fun add(observer: IObserver) {
        // Duplicates are allowed, so an observer added twice is notified twice.
        observers.add(observer)
    }

    fun remove(observer: IObserver) {
        observers.remove(observer)
    }

    fun sendEvent() {
        for (observer in observers) {
            observer.onReceiveEvent()
        }
    }
}
