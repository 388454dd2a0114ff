// Stand-in for the evaluation service's checks of a task's named evaluators before it is finished.
package kd.hrmp.bes.business.domain.checkservice;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

public class EvalTaskEvaluatorRealCheckHelper {

    /** Where evaluators are named, each evaluation relation of each content has an inner or outer evaluator. */
    public static CheckValidateMsg evaluatorSaveCheck(DynamicObject evalTask) {
        CheckValidateMsg msg = new CheckValidateMsg();
        for (DynamicObject content : evalTask.getDynamicObjectCollection("contententryentity")) {
            if (!"10".equals(content.getString("specificevaluator"))) {
                continue;
            }
            DynamicObjectCollection relations = content.getDynamicObjectCollection("evaluatorrealsubentry");
            if (relations.isEmpty() || relations.stream().anyMatch(relation -> relation.getDynamicObjectCollection("inevaluator")
                    .isEmpty() && outerIds(content, relation).isEmpty())) {
                fail(msg, String.format("测评内容“%s”存在未设置评价者的被测评对象。", content.getString("contentname")));
            }
        }
        return msg;
    }

    /** The outer evaluators of a relation: the ids of its outevaluator_tag that name an outer evaluator of the content. */
    public static List<String> outerIds(DynamicObject content, DynamicObject relation) {
        List<String> outers = content.getDynamicObjectCollection("realoutsidersubentry").stream()
                .map(outer -> outer.getString("id")).collect(Collectors.toList());
        return Arrays.stream(HRStringUtils.isEmpty(relation.getString("outevaluator_tag")) ? new String[0]
                : relation.getString("outevaluator_tag").split(",")).map(String::trim).filter(outers::contains)
                .collect(Collectors.toList());
    }

    /** Each outer evaluator has a name and a phone. */
    public static CheckValidateMsg outEvaluatorSaveValid(DynamicObject evalTask) {
        CheckValidateMsg msg = new CheckValidateMsg();
        for (DynamicObject content : evalTask.getDynamicObjectCollection("contententryentity")) {
            for (DynamicObject outer : content.getDynamicObjectCollection("realoutsidersubentry")) {
                if (HRStringUtils.isEmpty(outer.getString("evaloroutname")) || HRStringUtils.isEmpty(outer.getString("evalorouttel"))) {
                    fail(msg, String.format("测评内容“%s”的外部评价者须有姓名和手机号。", content.getString("contentname")));
                }
            }
        }
        return msg;
    }

    static void fail(CheckValidateMsg msg, String message) {
        msg.setPass(false);
        msg.getMsgList().add(message);
    }
}
