package com.ibm.ama.dt.internal.async;

import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * Handler class for handling changes in the underlying {@link org.eclipse.core.runtime.jobs.Job}
 */
public class JobChangeListener extends JobChangeAdapter {

    private Object outputData;
    private String jobId;

    /**
     * Sets the output data.
     *
     * @param data The data to set.
     */
    public void setOutputData(Object data) {
        outputData = data;
    }

    /**
     * Gets the output data.
     *
     * @return The output data.
     */
    public Object getOutputData() {
        return outputData;
    }

    /**
     * Setter for the id of the job to pass events for
     * @param jobId The id of the job
     */
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /**
     * The id of the job that this change listener is for
     * @return The id of the job
     */
    public String getJobId() {
        return this.jobId;
    }
}
