/*
 * Keeps one work directory per thread. get creates it lazily, and clear removes and deletes it, so
 * a thread reused for another request starts without the previous directory.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;

/**
 * The work directory of the request this thread handles.
 */
public class WorkdirHolder {

    private static final ThreadLocal<WorkDir> WORKDIR = new ThreadLocal<WorkDir>();

    public static void initWorkdir() {
        // Clearing first deletes any directory already held by this thread before replacing it.
        clear();
        WORKDIR.set(new WorkDirFactory().newWorkDir("workdir"));
    }

    public static WorkDir get() {
        if (WORKDIR.get() == null) {
            initWorkdir();
        }
        return WORKDIR.get();
    }

    public static void clear() {
        WorkDir workDir = WORKDIR.get();
        if (workDir != null) {
            WORKDIR.remove();
            workDir.delete();
        }
    }
}
