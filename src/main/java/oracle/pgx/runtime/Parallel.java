package oracle.pgx.runtime;

import java.util.stream.IntStream;

public final class Parallel {
    private Parallel() {
    }

    /**
     * Runs the task on segments that cover its range exactly once, in parallel, and returns when all are done.
     */
    public static void foreach(ThreadPool.ForEachInt task) {
        int segments = Math.min(task.size, 4 * Runtime.getRuntime().availableProcessors());
        IntStream.range(0, segments).parallel().forEach(segment ->
                task.doSegment((int) ((long) task.size * segment / segments), (int) ((long) task.size * (segment + 1) / segments)));
    }
}
