// Stand-in for the evaluation service's check of the answers given online: each evaluated object must answer the
// content's required indicators, and give a reason where one is required (a numeric indicator's below or above its
// score lines).
package kd.hrmp.bes.business.domain.evaltask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.hrmp.bes.common.dto.ResultObjectDTO;

public class EvalOnlineValidServiceImpl {

    /**
     * By the name of each evaluated object (as the page's cache_evalobj names it), the indicators left incomplete, each as
     * “name”: required and not answered, or answered without the reason that the indicator or the option chosen requires.
     * The total indicator (key indicator of number type) is worked out, not answered.
     */
    public Map<String, List<String>> mulPerIndicatorMustFillValid(IFormView view, Map<Long, List<ResultObjectDTO>> resultMap,
            DynamicObject content) {
        Map<Long, List<String>> objNames = SerializationUtils.deSerializeFromBase64(view.getPageCache().get("cache_evalobj"));
        Map<String, List<String>> tips = new LinkedHashMap<>(16);
        for (Map.Entry<Long, List<ResultObjectDTO>> objResults : resultMap.entrySet()) {
            Map<Long, ResultObjectDTO> answers = new LinkedHashMap<>(16);
            objResults.getValue().forEach(result -> answers.put(result.getIndicatorId(), result));
            List<String> incomplete = new ArrayList<>(10);
            for (DynamicObject indicator : content.getDynamicObjectCollection("indicatorsubentry")) {
                if ("2".equals(indicator.getString("indicatorclassify")) && "C".equals(indicator.getString("indicatortype"))) {
                    continue;
                }
                ResultObjectDTO answer = answers.get(indicator.getLong("id"));
                boolean answered = isAnswered(answer, indicator.getString("indicatortype"));
                if (indicator.getBoolean("isrequired") && !answered
                        || answered && isEmpty(answer.getReason()) && needsReason(content, indicator, answer)) {
                    incomplete.add("“" + indicator.getString("indicatorname") + "”");
                }
            }
            if (!incomplete.isEmpty()) {
                List<String> names = objNames == null ? null : objNames.get(objResults.getKey());
                tips.put(names == null ? String.valueOf(objResults.getKey()) : names.get(0), incomplete);
            }
        }
        return tips;
    }

    public String getIndicatorNameByContent(Long indId, DynamicObject content) {
        return content.getDynamicObjectCollection("indicatorsubentry").stream().filter(ind -> ind.getLong("id") == indId)
                .map(ind -> ind.getString("indicatorname")).findFirst().orElse(null);
    }

    private static boolean isAnswered(ResultObjectDTO answer, String indicatorType) {
        if (answer == null) {
            return false;
        }
        switch (String.valueOf(indicatorType)) {
            case "A":
                return !isEmpty(answer.getSingleChoice());
            case "B":
                return !isEmpty(answer.getMultipleChoice());
            case "C":
                return answer.getNumerical() != null;
            default:
                return !isEmpty(answer.getEvaluate());
        }
    }

    private static boolean needsReason(DynamicObject content, DynamicObject indicator, ResultObjectDTO answer) {
        if ("C".equals(indicator.getString("indicatortype"))) {
            // a numeric indicator that requires a reason asks for one below or above its score lines
            return indicator.getBoolean("isresrequired") && answer.getNumerical() != null
                    && (outside(answer.getNumerical(), indicator.get("needresscorebelow"), -1)
                    || outside(answer.getNumerical(), indicator.get("needresscorehigh"), 1));
        }
        List<String> chosen = new ArrayList<>(10);
        if (!isEmpty(answer.getSingleChoice())) {
            chosen.add(answer.getSingleChoice());
        }
        if (!isEmpty(answer.getMultipleChoice())) {
            chosen.addAll(Arrays.asList(answer.getMultipleChoice().split(",")));
        }
        return content.getDynamicObjectCollection("optsubentry").stream()
                .anyMatch(option -> option.getLong("indicator") == indicator.getLong("id")
                        && option.getBoolean("isneedresopt") && chosen.contains(option.getString("optsindicaseq")));
    }

    private static boolean outside(BigDecimal score, Object line, int side) {
        return line != null && Integer.signum(score.compareTo(new BigDecimal(line.toString()))) == side;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
