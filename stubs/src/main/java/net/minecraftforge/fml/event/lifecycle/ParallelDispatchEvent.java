/* Stand-in for Minecraft Forge (net.minecraftforge.fml.event.lifecycle), which cannot be had here: a setup event whose
 * enqueued work is kept for the host, which runs it with runEnqueuedWork() after posting the event. */
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(() -> {
            try {
                runnable.run();
                done.complete(null);
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }

    public <T> CompletableFuture<T> enqueueWork(Supplier<T> supplier) {
        CompletableFuture<T> done = new CompletableFuture<>();
        work.add(() -> {
            try {
                done.complete(supplier.get());
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }

    /** For the host: the work enqueued so far (in order), not yet run. */
    public List<Runnable> getEnqueuedWork() {
        return new ArrayList<>(work);
    }

    /** For the host: runs the enqueued work in order and forgets it; a failing item is rethrown after the rest ran. */
    public void runEnqueuedWork() {
        List<Runnable> now = new ArrayList<>(work);
        work.clear();
        RuntimeException first = null;
        for (Runnable r : now) {
            try {
                r.run();
            } catch (RuntimeException e) {
                if (first == null) first = e;
            }
        }
        if (first != null) throw first;
    }
}
