package im.getsocial.airx;

/**
 * Receives the notifications of an {@link Observable}: any number of {@link #onNext(Object)} followed by at most
 * one of {@link #onCompleted()} or {@link #onError(Throwable)}.
 *
 * @param <T> the type of the items observed
 */
public interface Observer<T> {

    void onCompleted();

    void onError(Throwable e);

    void onNext(T t);
}
