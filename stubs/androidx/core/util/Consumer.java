// Stand-in for androidx.core.util.Consumer from the androidx.core library, which is served only as an
// AAR that Maven cannot put on a class path. Only the members the SDK calls are here.
package androidx.core.util;

/**
 * Compatibility version of java.util.function.Consumer.
 *
 * @param <T> the type of the input to the operation
 */
public interface Consumer<T> {

    /**
     * Performs this operation on the given argument.
     *
     * @param t the input argument
     */
    void accept(T t);
}
