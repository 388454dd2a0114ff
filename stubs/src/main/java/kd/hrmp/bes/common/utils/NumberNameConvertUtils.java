// Stand-in for the evaluation service's naming of tracking rows in messages: by id, an evaluated person as
// "name(number)" (an outer person by phone), a named evaluator as "name(number)", an anonymous one by its number.
package kd.hrmp.bes.common.utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class NumberNameConvertUtils {

    public static Map<Long, String> getNumberNameMapEvalObj(DynamicObject[] evalObjs) {
        return byId(evalObjs, obj -> obj.getString("pername") + "("
                + obj.getString("2".equals(obj.getString("perdatasource")) ? "telephone" : "pernumber") + ")");
    }

    public static Map<Long, String> getNumberNameMap(DynamicObject[] evaluators) {
        return byId(evaluators, evaluator -> evaluator.getString("evaloroutname") + "(" + evaluator.getString("evaloroutnumber") + ")");
    }

    public static Map<Long, String> getIdNumberMap(DynamicObject[] evaluators) {
        return byId(evaluators, evaluator -> evaluator.getString("evaluatornumber"));
    }

    private static Map<Long, String> byId(DynamicObject[] rows, Function<DynamicObject, String> name) {
        Map<Long, String> names = new LinkedHashMap<>();
        Arrays.stream(rows).forEach(row -> names.put(row.getLong("id"), name.apply(row)));
        return names;
    }
}
