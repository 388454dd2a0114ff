// Stand-in for the evaluation service's outer evaluator field helper: the ids of outer evaluators as the text a row keeps.
package kd.hrmp.bes.common.utils;

import java.util.List;
import java.util.stream.Collectors;

public class OuterEvalFieldUtil {

    /** The ids, each once and in their order, joined by commas. */
    public static String handleOuterIdString(List<Long> outerIds) {
        return outerIds.stream().distinct().map(String::valueOf).collect(Collectors.joining(","));
    }
}
