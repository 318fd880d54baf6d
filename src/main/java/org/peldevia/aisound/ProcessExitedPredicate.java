/*
 * Matches a process once it is no longer alive, for callers that expect a Predicate over
 * processes.
 */
package org.peldevia.aisound;

import java.util.function.Predicate;

public final class ProcessExitedPredicate implements Predicate<Process> {
    @Override
    public final boolean test(Process process) {
        return !process.isAlive();
    }
}
