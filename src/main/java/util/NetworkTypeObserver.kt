package util

import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import java.util.concurrent.Executor

/** Keeps the current network type; executor runs its telephony callbacks. */
class NetworkTypeObserver(val executor: Executor) {
    /**
     * Stays 0 until the first update.
     */
    var networkType = 0
        private set

    fun updateNetworkType(type: Int) {
        networkType = type
    }
}

/** Refines a mobile network type: a 5G NSA override reports 10, others 5. */
class TelephonyListener(private val observer: NetworkTypeObserver) :
    TelephonyCallback(),
    TelephonyCallback.DisplayInfoListener {
    override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) {
        val type = when (info.overrideNetworkType) {
            // Both NR overrides give 10; every other override, including none, gives 5.
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED -> 10
            else -> 5
        }
        // Runs on the thread the callback was registered to run on.
        observer.updateNetworkType(type)
    }
}
