// Stand-in for the evaluation service's factory of its services: a new instance of the service asked for.
package kd.hrmp.bes.business.domain;

public class BesServiceFactory {

    public static <T> T getService(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}
