package com.galrinex.sdk.model

import com.galrinex.sdk.model.connection.CallConnectionParameters

import rx.Observable

/**
 * The waiting screens' side of the repository: call parameters, ICE state and whether a sharing
 * screen is in front.
 */
interface SharingRepository {

    val observeIceConnected: Observable<Boolean>
    val observeCallParams: Observable<CallConnectionParameters>
    val observeSharingScreenInFront: Observable<Boolean>

    fun initCallParams(params: CallConnectionParameters)

    fun notifyIceConnected(connected: Boolean)

    fun notifySharingInFront(inFront: Boolean)
}
