package im.getsocial.sdk.core.operation;

import im.getsocial.sdk.core.observers.QueueableOperationObserver;
import im.getsocial.sdk.core.resource.ParsingException;

/**
 * An operation that can wait in the {@link OperationHandler}'s queue until the SDK is initialised.
 */
public abstract class QueueableOperation extends Operation {

    public abstract int getOperationType();

    public abstract String serialize();

    public abstract void deserialize(String operationData) throws ParsingException;

    /**
     * Puts this operation in the queue; it runs again once the SDK is initialised.
     */
    protected void queue() {
        OperationHandler.getInstance().queue(this);
        if (observer instanceof QueueableOperationObserver) {
            ((QueueableOperationObserver) observer).callOnQueue(this);
        }
    }
}
