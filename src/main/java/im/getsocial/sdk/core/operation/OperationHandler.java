/*
 * Runs each operation on a cached thread pool, after giving it the current session and a second
 * pool for its communications. A QueueableOperation that cannot run yet adds itself through queue.
 * runQueuedOperations later drains that list and passes each entry back to execute.
 */
package im.getsocial.sdk.core.operation;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs operations off the main thread and keeps the queued ones until the SDK is initialised.
 */
public class OperationHandler {

    private static final String TAG = "OperationHandler";

    private static OperationHandler instance;

    public static OperationHandler getInstance() {
        if (instance == null) {
            synchronized (OperationHandler.class) {
                if (instance == null) {
                    instance = new OperationHandler();
                }
            }
        }
        return instance;
    }

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ExecutorService communicator = Executors.newCachedThreadPool();
    private final List<QueueableOperation> queuedOperations = new ArrayList<>();

    public void execute(final Operation operation) {
        // If Session.getInstance throws NullPointerException, the operation gets a null session
        // instead of failing here.
        try {
            operation.session = Session.getInstance();
        } catch (NullPointerException e) {
            operation.session = null;
        }
        operation.communicator = communicator;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A RuntimeException from execute is logged and becomes a failure callback, so
                // observers still hear back. Exceptions thrown later in callbacks on other threads
                // are not caught here.
                try {
                    operation.execute();
                } catch (RuntimeException e) {
                    Log.e(TAG, e, "%s failed", operation.getClass().getSimpleName());
                    operation.callObserversOnFailure();
                }
            }
        });
    }

    public void sendOperation(Operation operation) {
        execute(operation);
    }

    void queue(QueueableOperation operation) {
        synchronized (queuedOperations) {
            queuedOperations.add(operation);
        }
    }

    /**
     * Runs the queued operations; the SDK calls it once it is initialised.
     */
    public void runQueuedOperations() {
        List<QueueableOperation> operations;
        // The list is copied and cleared under the lock and then run outside it. An operation that
        // queues itself again while running lands in the fresh list instead of the one being
        // iterated.
        synchronized (queuedOperations) {
            operations = new ArrayList<>(queuedOperations);
            queuedOperations.clear();
        }
        for (QueueableOperation operation : operations) {
            execute(operation);
        }
    }
}
