/*
 * Sends a request to an arbitrary URL with a given method and optional body, with cache reads
 * turned off, and keeps the raw bytes of the reply. The inner Communication subclass supplies the
 * URL by reading the outer url field. The request is started by calling run() directly rather than
 * through runOnMain or communicator. On completion the body is stored and success is reported
 * without checking the status code.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class GetExternalResource extends Operation {

    private String url;
    private Communication.Method method;
    /**
     * Null until the request completes; read it through getResponseBody.
     */
    private byte[] responseBody;
    private String bodyParams;

    public GetExternalResource(Communication.Method method, String url, String bodyParams) {
        this.method = method;
        this.url = url;
        this.bodyParams = bodyParams;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    @Override
    public void execute() {
        ExternalCommunication communication = new ExternalCommunication();
        communication.setMethod(method);
        communication.setUseCacheRead(false);
        // A null bodyParams leaves the request body unset.
        if (bodyParams != null) {
            communication.setRequestBody(bodyParams);
        }

        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                GetExternalResource.this.responseBody = communication.getResponseBody();
                callObserversOnSuccess();
            }

            @Override
            protected void onFailure(Communication communication) {
                callObserversOnFailure();
            }
        });

        communication.run();
    }

    /**
     * A non-static inner class, so getUrl can read the outer instance's url.
     */
    class ExternalCommunication extends Communication {

        private ExternalCommunication() {}

        @Override
        public String getUrl() {
            return GetExternalResource.this.url;
        }

        @Override
        public void setMethod(Method method) {
            super.setMethod(method);
        }
    }
}
