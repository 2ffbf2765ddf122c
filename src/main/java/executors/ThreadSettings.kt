package executors

import android.os.StrictMode

/** The priority and StrictMode policy a task's thread runs with. */
class ThreadSettings(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy?)
