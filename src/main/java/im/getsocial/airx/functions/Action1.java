package im.getsocial.airx.functions;

/**
 * An action taking one argument.
 *
 * @param <T> the type of the argument
 */
public interface Action1<T> {

    void call(T t);
}
