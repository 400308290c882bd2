package phpt;

import java.util.HashMap;

/**
 * Factory class that contains one script executor per thread.
 *
 */
public final class ExecutorFactory {

    private String[] configurationOptions =  new String[0];
    private HashMap<Long, ScriptExecutor> runtimeInstances = new HashMap<Long, ScriptExecutor>();

    public ExecutorFactory() {
    }

    /**
     * Returns the runtime instance for the current thread, creating it
     * if it does not exist yet.
     *
     * @return ScriptExecutor for the current thread.
     * @exception StopBuildDisasterException if exception occurs.
     */
    public ScriptExecutor getRuntimeInstance() throws StopBuildDisasterException {
        // Executors are keyed by thread id and created lazily. An entry stays until
        // disposeRuntimeInstance runs on the same thread.
        Thread currentThread = Thread.currentThread();
        Long threadKey = currentThread.getId();

        // All access to the map holds this lock.
        synchronized (this) {
            if (!runtimeInstances.containsKey(threadKey)) {
                ScriptExecutor executor = createRuntimeInstance();
                runtimeInstances.put(threadKey, executor);
                return executor;
            } else {
                return runtimeInstances.get(threadKey);
            }
        }
    }

    /**
     * Returns true if a runtime instance has been created for the current thread.
     *
     * @return True if runtime instance exists for current thread.
     * @exception StopBuildDisasterException if exception occurs.
     */
    public boolean isRuntimeInstance() throws StopBuildDisasterException {
        Thread currentThread = Thread.currentThread();
        Long threadKey = currentThread.getId();

        synchronized (this) {
            return runtimeInstances.containsKey(threadKey);
        }
    }

    /**
     * Clears cookies from the current runtime instance if it exists.
     * @exception StopBuildDisasterException if exception occurs.
     */
    public void resetRuntimeInstance() throws StopBuildDisasterException {
        // The check and the fetch lock separately. Only the current thread adds or removes its own
        // key, so the entry cannot vanish in between.
        if (isRuntimeInstance()) {
            ScriptExecutor runtimeInstance =
                    getRuntimeInstance();
            runtimeInstance.clearCookies();
        }
    }

    /**
     * Creates a script executor, passing each configuration option
     * as a "-d" argument.
     *
     * @return new ScriptExecutor.
     * @exception StopBuildDisasterException if exception occurs.
     */
    public ScriptExecutor createRuntimeInstance() throws StopBuildDisasterException {
        // Two options a and b give ["-d", a, "-d", b]. No options gives an empty command line.
        String[] commandLine = new String[configurationOptions.length * 2];

        for (int index = 0; index < configurationOptions.length; index++) {
            commandLine[index << 1] = "-d";
            commandLine[(index << 1) + 1] = configurationOptions[index];
        }

        return new ScriptExecutor(commandLine);
    }

    /**
     * Disposes the runtime instance associated with the current thread.
     * @exception StopBuildDisasterException if exception occurs.
     */
    public void disposeRuntimeInstance() throws StopBuildDisasterException {
        Thread currentThread = Thread.currentThread();
        Long threadKey = currentThread.getId();

        synchronized (this) {
            ScriptExecutor scriptExecutor = runtimeInstances.get(threadKey);

            if (scriptExecutor != null) {
                // The entry is removed before dispose, so it is gone even if dispose throws.
                runtimeInstances.remove(threadKey);
                scriptExecutor.dispose();
            }
        }
    }

    public String[] getConfigurationOptions() {
        return configurationOptions;
    }

    public void setConfigurationOptions(String[] configurationOptions) {
        // The array is stored as given. Only executors created afterwards see it; cached ones keep
        // their options.
        this.configurationOptions = configurationOptions;
    }
}
