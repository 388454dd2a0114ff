/*
 * Lazily creates and caches one instance per requested class, built reflectively through its
 * no-argument constructor, so repeated lookups for the same class return the same object.
 */
package kd.sihc.soeem.business.domain.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>本应用领域服务的获取：每个服务类一个实例</p>
 */
public class SoeemServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object getService(Class<?> serviceClass) {
        // computeIfAbsent on the concurrent map runs the factory at most once per class. If
        // construction throws, the IllegalStateException propagates and nothing is cached, so a
        // later call tries again. A constructor that is missing or not accessible, such as a
        // private one, also fails with ReflectiveOperationException and ends up here.
        return SERVICES.computeIfAbsent(serviceClass, type -> {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No service " + type.getName(), e);
            }
        });
    }
}
