package com.emc.ecs.ui.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Collects the arguments of add calls and hands all of them, in order, to one run(List) on the
 * event thread, so a burst of updates costs one Swing task.
 */
public abstract class SwingAccumulativeRunnable<T> implements Runnable {

    private List<T> arguments;

    protected abstract void run(List<T> args);

    @Override
    public final void run() {
        run(flush());
    }

    @SafeVarargs
    public final synchronized void add(T... args) {
        boolean scheduled = arguments != null;
        if (!scheduled) {
            arguments = new ArrayList<T>();
        }
        Collections.addAll(arguments, args);
        if (!scheduled) {
            SwingUtilities.invokeLater(this);
        }
    }

    private synchronized List<T> flush() {
        List<T> list = arguments;
        arguments = null;
        return list;
    }
}
