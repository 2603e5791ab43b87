/*
 * register adds a file to the calling thread's list, which is created on first use; clear asks
 * each file to delete itself and then drops that list.
 */
package com.torrotro.deployit.io;

import java.util.ArrayList;
import java.util.List;

/**
 * The temporary files made while this thread handles a request; clear() deletes them.
 */
public class TemporaryFiles {

    public interface TemporaryFile {
        boolean deleteExplicitly();
    }

    private static final ThreadLocal<List<TemporaryFile>> FILES = new ThreadLocal<List<TemporaryFile>>() {
        @Override
        protected List<TemporaryFile> initialValue() {
            return new ArrayList<TemporaryFile>();
        }
    };

    public static void register(TemporaryFile file) {
        FILES.get().add(file);
    }

    /**
     * The results of deleteExplicitly are ignored; if one throws, the loop stops and the list
     * stays registered on this thread.
     */
    public static void clear() {
        for (TemporaryFile file : FILES.get()) {
            file.deleteExplicitly();
        }
        FILES.remove();
    }
}
