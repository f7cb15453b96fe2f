/*
 * A singleton flag. Every assignment to shouldDetach, true or false, notifies all registered
 * observers.
 */
package com.dravilor.bplayer.observables

internal object ServiceObservable : IObservable {
    override val observers: ArrayList<IObserver> = arrayListOf()
    var shouldDetach = false
        set(value) {
            field = value
            sendEvent()
        }
}
