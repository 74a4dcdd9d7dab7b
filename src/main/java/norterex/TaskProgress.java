package norterex;

/**
 * Hears the start and end of background tasks, for example to show a busy indicator.
 */
interface TaskProgress extends ProgressListener {
    TaskProgress NONE = new TaskProgress() {
        @Override
        public void started(int count) {
        }

        @Override
        public void finished(int count) {
        }
    };
}
