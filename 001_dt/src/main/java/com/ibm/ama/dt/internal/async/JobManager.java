package com.ibm.ama.dt.internal.async;

import com.ibm.ama.dt.Messages;
import com.ibm.ama.dt.internal.logging.PluginLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Manager class for maintain the state of {@link Job} and managing interactions
 */
public class JobManager {
    private static final JobManager INSTANCE = new JobManager();
    private Map<String, Job> inFlightJobs = new ConcurrentHashMap<>();
    private final AtomicLong jobSequence = new AtomicLong();

    public static JobManager getInstance() {
        return INSTANCE;
    }

    /**
     * Add a job and map it to the provided id
     * @param id The id to cancel the job by
     * @param job The job in flight
     */
    public void registerJob(String id, Job job) {
        inFlightJobs.put(id, job);
    }

    /**
     * Remove an id from the in-flight jobs
     * @param id The id to deregister
     * @return The job that was registered for the id, or null
     */
    public Job deregisterJob(String id) {
        return inFlightJobs.remove(id);
    }

    /**
     * Deregister and cancel all registered jobs.
     */
    public void cancelInFlightJobs() {
        PluginLogger.logInfo(Messages.getMessage("pluginStopCancellingActiveJobs", this.toString()));
        inFlightJobs.entrySet().forEach(j -> {
            Job job = deregisterJob(j.getKey());
            // A job that ended meanwhile has deregistered itself
            if (job != null) {
                job.cancel();
            }
        });
        PluginLogger.logInfo(Messages.getMessage("pluginStopCancelledActiveJobs", this.toString()));
    }

    /**
     * Generate a standard format for a job id
     */
    public String generateJobId(String name) {
        long id = System.currentTimeMillis();
        if (name != null) {
            id += name.hashCode();
        }
        // The sequence number keeps ids made in the same millisecond apart
        return id + "-" + jobSequence.incrementAndGet();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Class: ").append(getInstance().getClass().getName()).append(": ");
        sb.append("inFlightJobsCount: ").append(inFlightJobs.size()).append(", ");
        sb.append("inFlightJobs: ").append(inFlightJobs);
        return sb.toString();
    }
}
