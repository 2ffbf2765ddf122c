package jobs

import common.ValueHolder

/** A job: its current state, and what runs when the state changes. */
class Job(val onStateChanged: Runnable) {
    /**
     * Null before the job enters any state.
     */
    var state: JobState? = null
}

/** A state a job moves to: the action entering it, its result (a JobResult in a holder) and its key. */
class JobState(val action: Runnable, val result: ValueHolder?, private val key: Any?) {
    fun key() = key
}

enum class JobResult {
    RUNNING, DONE;

    fun isDone() = this == DONE
}

/** The pending and active jobs, the jobs by key, and telling a job of its state. */
class JobTracker {
    val activeJobs = HashSet<Job>()
    val pendingJobs = HashSet<Job>()
    val jobsByKey = HashMap<Any?, Job>()

    /**
     * Runs onStateChanged at once on the calling thread, not posted.
     */
    fun notifyJob(job: Job) = job.onStateChanged.run()
}
