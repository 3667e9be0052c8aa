package oracle.pgx.runtime;

public final class ThreadPool {
    private ThreadPool() {
    }

    /**
     * A task over the indices [0, size), done segment by segment.
     */
    public abstract static class ForEachInt {
        final int size;

        protected ForEachInt(int size) {
            this.size = size;
        }

        public abstract void doSegment(int from, int to);
    }
}
