/**
 * Tears down a session on a background thread: finishes the shared cache if a worker exists,
 * flushes and closes the writer, drops the global cache, then records an aborted or failed
 * outcome, clears stop, pause and pending-cleanup flags, and resumes any worker.
 */
final class CleanupThread extends Thread {
    private final Session owner;

    CleanupThread(Session session) {
        this.owner = session;
    }

    @Override
    public final void run() {
        // Release the cache and writer before reporting the final state
        if (Session.hasWorker(this.owner)) {
            Cache.instance.finish();
        }
        Session.getWriter(this.owner).flush();
        Session.getWriter(this.owner).close();
        // The handle must be cleared through the instance first, because the next line leaves
        // Cache.instance null.
        Cache.instance.handle = null;
        Cache.instance = null;
        Session.setCleanupThread(this.owner, null);
        System.gc();
        if (Session.isBusy(this.owner)) {
            this.owner.onCleanupDone();
        }
        // Aborted is tested first, so a session that is both aborted and failed gets status 70
        // with error 13.
        if (Session.isAborted(this.owner)) {
            this.owner.status = 70;
            Session.setRunning(this.owner, false);
            this.owner.setError(13);
            this.owner.state = 1;
            this.owner.progress = -1;
        } else if (Session.isFailed(this.owner)) {
            this.owner.status = 71;
            Session.setRunning(this.owner, false);
            this.owner.setError(0);
            this.owner.state = 1;
            this.owner.progress = -1;
        }
        Session.setStopRequested(this.owner, false);
        Session.setPaused(this.owner, false);
        Cache.cleanupPending = false;
        if (Session.hasWorker(this.owner)) {
            this.owner.resume(true);
        }
    }
}
