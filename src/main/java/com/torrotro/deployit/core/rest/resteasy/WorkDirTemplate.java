package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDir;

/**
 * Runs a callback with a work directory and deletes that directory afterwards, however it ends.
 */
public class WorkDirTemplate {

    public interface Callback<T> {
        T doWithWorkdir(WorkDir workDir);
    }

    public static <T> T cleanOnFinally(Callback<T> callback) {
        try {
            return callback.doWithWorkdir(WorkdirHolder.get());
        } finally {
            WorkdirHolder.clear();
        }
    }

    public static <T> T cleanOnFinally(WorkDir workDir, Callback<T> callback) {
        try {
            return callback.doWithWorkdir(workDir);
        } finally {
            workDir.delete();
        }
    }
}
