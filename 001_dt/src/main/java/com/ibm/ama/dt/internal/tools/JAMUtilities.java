/*
 * Static helpers that each run one or more JAM operations for a workspace project in a background
 * Eclipse Job, so the caller's thread is not blocked. Every helper follows the same steps. It
 * builds a job named after a localized message and gets an id from the shared JobManager, giving
 * that id to the listener. It then registers the job, attaches the listener and schedules the job.
 * Inside the job, the JAMConnector call runs synchronously, and its output goes to the listener
 * through setOutputData; the listener also receives the job's change events. The project's
 * file-system location is passed to JAM as the "-a" argument.
 */
package com.ibm.ama.dt.internal.tools;

import com.ibm.ama.dt.Messages;
import com.ibm.ama.dt.internal.async.JobChangeListener;
import com.ibm.ama.dt.internal.async.JobManager;
import com.ibm.ama.dt.internal.logging.Logger;
import com.ibm.ama.dt.internal.tools.ProcessCommandRunner.ReturnData;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class JAMUtilities {

    /**
     * One JobManager shared by all helpers; each job is registered under the id it generates.
     */
    private static JobManager jobManager = JobManager.getInstance();
    public static int ALLOWED_ERR_GET_ANALYSIS_REPORT = 30;

    /**
     * Same as the overload below, but passes allowedReturnCodes on to the connector.
     */
    public static void getSpecifiedReport(final JAMConnector jamConnector, final JobChangeListener listener,
            final String javaHome, final String mavenExec, final IProject project, final String apiCall,
            final String format, final String flow, int[] allowedReturnCodes) {
        // The message is both the job's display name and the seed for its id.
        String msg = Messages.getMessage("gettingReport") + "..";
        Job job = new Job(msg) {
            protected IStatus run(IProgressMonitor monitor) {
                // Cancellation is checked only before the JAM process starts. runInProcess takes
                // no monitor, so a cancel during the call has no effect until it returns.
                if (monitor.isCanceled()) {
                    Logger.logError(Messages.getMessage("jobOperationCancelled", "analysis report retrieval", ""), null);
                    return Status.CANCEL_STATUS;
                }
                // toOSString gives the location with platform separators, while the other helpers
                // use toString, which always uses '/'.
                ReturnData returnData = jamConnector.runInProcess(apiCall, javaHome, mavenExec, true,
                        allowedReturnCodes, new String[] { "-a", project.getLocation().toOSString(), "-f", format,
                                "--app-mod-flow", flow });
                // The output may be null, for example when the jar could not be resolved, and is
                // passed on as it is. The job still reports OK.
                listener.setOutputData(returnData.getOutput());
                return Status.OK_STATUS;
            }
        };
        // The listener gets the id, and the job is registered and given the listener before
        // schedule, so the listener sees the job's first events.
        String jobId = jobManager.generateJobId(msg);
        listener.setJobId(jobId);
        jobManager.registerJob(jobId, job);
        job.addJobChangeListener(listener);
        job.schedule();
    }

    /**
     * Has no allowedReturnCodes, so the connector's shorter overload passes null for them.
     */
    public static void getSpecifiedReport(final JAMConnector jamConnector, final JobChangeListener listener,
            final String javaHome, final String mavenExec, final IProject project, final String apiCall,
            final String format, final String flow) {
        String msg = Messages.getMessage("gettingReport") + "..";
        Job job = new Job(msg) {
            protected IStatus run(IProgressMonitor monitor) {
                if (monitor.isCanceled()) {
                    Logger.logError(Messages.getMessage("jobOperationCancelled", "analysis report retrieval", ""), null);
                    return Status.CANCEL_STATUS;
                }
                ReturnData returnData = jamConnector.runInProcess(apiCall, javaHome, mavenExec, true, "-a",
                        project.getLocation().toOSString(), "-f", format, "--app-mod-flow", flow);
                listener.setOutputData(returnData.getOutput());
                return Status.OK_STATUS;
            }
        };
        String jobId = jobManager.generateJobId(msg);
        listener.setJobId(jobId);
        jobManager.registerJob(jobId, job);
        job.addJobChangeListener(listener);
        job.schedule();
    }

    /**
     * Asks JAM for target Java versions that fit the chosen source version and flow. The answer
     * reaches the listener as raw output text.
     */
    public static void getTargetJavaLevels(final JAMConnector jamConnector, final JobChangeListener listener,
            final String javaHome, final String mavenExec, final IProject project,
            final String selectedSourceVersion, final String flow) {
        final String msg = Messages.getMessage("getTargetJavaVersions") + "..";
        Job job = new Job(msg) {
            protected IStatus run(IProgressMonitor monitor) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                // Starts the task with 100 units of work, but never reports progress during the
                // single call.
                monitor.beginTask(msg, 100);
                ReturnData returnData = jamConnector.runInProcess("getTargetJavaVersions", javaHome, mavenExec, true,
                        "-a", project.getLocation().toString(), "-s", selectedSourceVersion, "--app-mod-flow", flow);
                listener.setOutputData(returnData.getOutput());
                return Status.OK_STATUS;
            }
        };
        String jobId = jobManager.generateJobId(msg);
        listener.setJobId(jobId);
        jobManager.registerJob(jobId, job);
        job.addJobChangeListener(listener);
        job.schedule();
    }

    /**
     * Asks JAM for source Java versions for the given source server level; unlike the target
     * lookup, no flow is passed.
     */
    public static void getSourceJavaLevels(final JAMConnector jamConnector, final JobChangeListener listener,
            final String javaHome, final String mavenExec, final IProject project, final String sourceServerLevel) {
        final String msg = Messages.getMessage("getSourceJavaVersions") + "..";
        Job job = new Job(msg) {
            protected IStatus run(IProgressMonitor monitor) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }

                monitor.beginTask(msg, 100);
                ReturnData returnData = jamConnector.runInProcess("getSourceJavaVersions", javaHome, mavenExec, true,
                        "-a", project.getLocation().toString(), "-s", sourceServerLevel);
                listener.setOutputData(returnData.getOutput());
                return Status.OK_STATUS;
            }
        };
        String jobId = jobManager.generateJobId(msg);
        listener.setJobId(jobId);
        jobManager.registerJob(jobId, job);
        job.addJobChangeListener(listener);
        job.schedule();
    }

    /**
     * Lists the application servers JAM detects as the project's source; the result reaches the
     * listener as raw output.
     */
    public static void getSourceAppServers(final JAMConnector jamConnector, final JobChangeListener listener,
            final String javaHome, final String mavenExec, final IProject project) {
        final String msg = Messages.getMessage("getSourceAppServers") + "..";
        Job job = new Job(msg) {
            protected IStatus run(IProgressMonitor monitor) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                monitor.beginTask(msg, 100);
                ReturnData returnData = jamConnector.runInProcess("getSourceAppServers", javaHome, mavenExec, true, "-a",
                        project.getLocation().toString());
                listener.setOutputData(returnData.getOutput());
                return Status.OK_STATUS;
            }
        };
        String jobId = jobManager.generateJobId(msg);
        listener.setJobId(jobId);
        jobManager.registerJob(jobId, job);
        job.addJobChangeListener(listener);
        job.schedule();
    }

    /**
     * Lists the target application servers JAM offers for the project; it has the same shape as
     * getSourceAppServers.
     */
    public static void getTargetAppServers(final JAMConnector jamConnector, final JobChangeListener listener,
            final String javaHome, final String mavenExec, final IProject project) {
        final String msg = Messages.getMessage("getTargetAppServers") + "..";
        Job job = new Job(msg) {
            protected IStatus run(IProgressMonitor monitor) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                monitor.beginTask(msg, 100);
                ReturnData returnData = jamConnector.runInProcess("getTargetAppServers", javaHome, mavenExec, true,
                        "-a", project.getLocation().toString());
                listener.setOutputData(returnData.getOutput());
                return Status.OK_STATUS;
            }
        };
        String jobId = jobManager.generateJobId(msg);
        listener.setJobId(jobId);
        jobManager.registerJob(jobId, job);
        job.addJobChangeListener(listener);
        job.schedule();
    }

    /**
     * Builds the project through JAM's runBuild operation. With a Maven executable the arguments
     * end up as "-a <loc> -b clean package -Dmaven.test.skip -bt <mvn>", because the connector
     * adds -bt last.
     */
    public static void runJAMBuild(final JAMConnector jamConnector, final JobChangeListener listener,
            final String javaHome, final String mavenExec, final IProject project) {
        String msg = Messages.getMessage("runBuild", project.getName()) + "..";
        Job job = new Job(msg) {
            protected IStatus run(IProgressMonitor monitor) {
                if (monitor.isCanceled()) {
                    monitor.done();
                    return Status.CANCEL_STATUS;
                }
                monitor.beginTask(msg, 100);
                ReturnData returnData = jamConnector.runInProcess("runBuild", javaHome, mavenExec, true, "-a",
                        project.getLocation().toString(), "-b", "clean", "package", "-Dmaven.test.skip");
                String output = returnData.getOutput();
                // A null output makes the job return a warning, and the listener gets no data. Any
                // non-null output counts as success.
                if (output == null) {
                    monitor.done();
                    return Status.warning("Application build failed");
                }
                listener.setOutputData(output);
                monitor.done();
                return Status.OK_STATUS;
            }
        };
        String jobId = jobManager.generateJobId(msg);
        listener.setJobId(jobId);
        jobManager.registerJob(jobId, job);
        job.addJobChangeListener(listener);
        job.schedule();
    }

    /**
     * Scans in two JAM calls: first it asks where the project's built archive is, then it scans
     * that archive with the chosen source and target server and Java levels, flow and prompt
     * model. Neither call's output reaches the listener, so callers learn the result only from the
     * job's final status.
     */
    public static void scanProject(final JAMConnector jamConnector, final JobChangeListener listener,
            final String javaHome, final String mavenExec, final String javaSourceLevel,
            final String javaTargetLevel, final String serverSourceLevel, final String serverTargetLevel,
            final IProject project, final String flow, final String promptLibModel) {
        String msg = Messages.getMessage("analyzingApplication", project.getName()) + "..";
        Job job = new Job(msg) {
            protected IStatus run(IProgressMonitor monitor) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                monitor.beginTask(msg, 100);
                ReturnData returnData = jamConnector.runInProcess("getApplicationBinaryLocation", javaHome, mavenExec,
                        true, "-a", project.getLocation().toString());
                String selectedProjectBinaryLocation = returnData.getOutput();
                // A null location gives a warning. A location that does not exist on disk gives an
                // error, and the scan is skipped in both cases.
                if (selectedProjectBinaryLocation == null) {
                    return Status.warning("Could not determine application binary location.");
                }
                if (!new File(selectedProjectBinaryLocation).exists()) {
                    return Status
                            .error("No application archive to scan found at location: " + selectedProjectBinaryLocation);
                }

                // A second cancel check between the two calls, so a cancel during the location
                // lookup stops the job before the scan.
                if (monitor.isCanceled()) {
                    monitor.done();
                    return Status.CANCEL_STATUS;
                }
                // Marks half of the 100 units done once the location step is finished.
                monitor.worked(50);
                returnData = jamConnector.runInProcess("scanApplication", javaHome, mavenExec, true, "-a",
                        project.getLocation().toString(), "-b", selectedProjectBinaryLocation, "--source-app-server",
                        serverSourceLevel, "--source-java-version", javaSourceLevel, "--target-app-server",
                        serverTargetLevel, "--target-java-version", javaTargetLevel, "--app-mod-flow", flow,
                        "--prompt-lib-model", promptLibModel);

                // Only a null output counts as failure; otherwise the job returns OK.
                if (returnData.getOutput() == null) {
                    return Status.warning("Application scan failed.");
                }
                monitor.done();
                return Status.OK_STATUS;
            }
        };
        String jobId = jobManager.generateJobId(msg);
        listener.setJobId(jobId);
        jobManager.registerJob(jobId, job);
        job.addJobChangeListener(listener);
        job.schedule();
    }

    public static void getCurrentScanParameters(final JAMConnector jamConnector, final JobChangeListener listener,
            final String javaHome, final String mavenExec, final IProject project, final String flow) {
        // Reads back the parameters of the project's existing scan for the given flow. A null
        // output gives a warning and the listener gets no data.
        String msg = Messages.getMessage("getCurrentScanParameters", project.getName()) + "..";
        Job job = new Job(msg) {
            protected IStatus run(IProgressMonitor monitor) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                monitor.beginTask(msg, 100);
                ReturnData returnData = jamConnector.runInProcess("getCurrentScanParameters", javaHome, mavenExec,
                        true, "-a", project.getLocation().toString(), "--app-mod-flow", flow);

                String output = returnData.getOutput();
                if (output == null) {
                    monitor.done();
                    return Status.warning("Could not determine existing scan parameters");
                }
                listener.setOutputData(output);
                monitor.done();
                return Status.OK_STATUS;
            }
        };
        String jobId = jobManager.generateJobId(msg);
        listener.setJobId(jobId);
        jobManager.registerJob(jobId, job);
        job.addJobChangeListener(listener);
        job.schedule();
    }

    /**
     * Here the project comes before javaHome and mavenExec, unlike the other helpers.
     */
    public static void getAllLibDependencies(final JAMConnector jamConnector, final JobChangeListener listener,
            final IProject project, final String javaHome, final String mavenExec, final String flow) {
        String msg = Messages.getMessage("getAllLibDependencies", project.getName()) + "..";
        Job job = new Job(msg) {
            protected IStatus run(IProgressMonitor monitor) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                monitor.beginTask(msg, 100);
                ReturnData returnData = jamConnector.runInProcess("getAllLibDependencies", javaHome, mavenExec, true,
                        "-a", project.getLocation().toString(), "--app-mod-flow", flow);

                String output = returnData.getOutput();
                if (output != null && !output.isEmpty()) {
                    // Splits the output on \r\n, \n or \r line endings, so the listener gets a
                    // String[] with one dependency per line instead of a single String.
                    String[] dependenciesArray = output.split("\\\r?\\n|\\r|\\n/g");
                    listener.setOutputData(dependenciesArray);
                }

                // Null or empty output gives the listener no data, yet the job still returns OK.
                monitor.done();
                return Status.OK_STATUS;
            }
        };
        String jobId = jobManager.generateJobId(msg);
        listener.setJobId(jobId);
        jobManager.registerJob(jobId, job);
        job.addJobChangeListener(listener);
        job.schedule();
    }
}
