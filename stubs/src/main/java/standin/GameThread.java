// Stand-in for the host: the one thread the stand-in game runs on, server and client alike, as a
// single-player game runs both in one process. It runs queued work at once and ticks when told to,
// or by itself twenty times a second in real time.
package standin;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class GameThread extends Thread {
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private volatile Runnable idle = () -> {};
    private volatile Runnable ticker;
    private long nextTick;

    GameThread() {
        super("Game thread");
        setDaemon(true);
    }

    /** Work both sides' queues need done whenever the thread is awake. */
    void onIdle(Runnable idle) {
        this.idle = idle;
    }

    /** Ticks by itself every 50 ms while set; null stops it. */
    void realTime(Runnable ticker) {
        this.ticker = ticker;
        nextTick = System.nanoTime();
    }

    @Override
    public void run() {
        while (true) {
            try {
                Runnable r = queue.poll(5, TimeUnit.MILLISECONDS);
                if (r != null) r.run();
                idle.run();
                Runnable t = ticker;
                if (t != null && System.nanoTime() >= nextTick) {
                    nextTick += 50_000_000L;
                    t.run();
                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /** Runs the work on this thread and waits for its answer. */
    <T> T call(Callable<T> work) {
        if (Thread.currentThread() == this) {
            try {
                return work.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        FutureTask<T> task = new FutureTask<>(work);
        queue.add(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        }
    }

    void run(Runnable work) {
        call(() -> {
            work.run();
            return null;
        });
    }
}
