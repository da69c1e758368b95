package im.getsocial.sdk.core.communication;

/**
 * A plain HTTP request to an absolute URL.
 */
public class BasicCommunication extends Communication {

    private final String url;

    public BasicCommunication(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
