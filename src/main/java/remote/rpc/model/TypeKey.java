/*
 * Carries the Java class that FieldStorage.equals checks for array values.
 */
package remote.rpc.model;

public final class TypeKey<M extends ExtendableMessage<M>, T> {
    protected Class<T> javaClass;
}
