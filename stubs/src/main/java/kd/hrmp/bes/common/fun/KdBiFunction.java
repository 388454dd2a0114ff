// Stand-in for the evaluation service's serializable two-argument function.
package kd.hrmp.bes.common.fun;

import java.io.Serializable;
import java.util.function.BiFunction;

public interface KdBiFunction<T, U, R> extends BiFunction<T, U, R>, Serializable {
}
