package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.runner.DispatchRunnable

/** Reports each connectivity change to its owner (DispatchRunnable kind 21). */
class NetworkReceiver(val owner: Any, val kind: Int) : BroadcastReceiver() {
    /**
     * Runs inline in onReceive, so the work must finish quickly.
     */
    override fun onReceive(context: Context, intent: Intent) = DispatchRunnable(21, this, context).run()
}
