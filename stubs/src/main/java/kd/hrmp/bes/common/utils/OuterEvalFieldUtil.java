// Stand-in for the evaluation service's outer evaluator field helper: the ids of outer evaluators as the text a row keeps.
package kd.hrmp.bes.common.utils;

import java.util.List;
import java.util.stream.Collectors;

public class OuterEvalFieldUtil {

    /** The ids, each once and in their order, each followed by a comma (as its callers append more after it). */
    public static String handleOuterIdString(List<Long> outerIds) {
        return outerIds.stream().distinct().map(id -> id + ",").collect(Collectors.joining());
    }
}
