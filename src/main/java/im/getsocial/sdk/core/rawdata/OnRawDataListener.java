package im.getsocial.sdk.core.rawdata;

/**
 * Gets the raw JSON of a {@link RawData} request, or the reason it failed.
 */
public interface OnRawDataListener {

    void onSuccess(String data);

    void onFailure(String reason);
}
