// Stand-in for the evaluation service's kinds of refusal of an online evaluation: the confirm's callback id.
package kd.hrmp.bes.common.enums;

public enum EvalValidTypeEnum {
    EVAL_TASK_STATUS_ENUM("evaltaskstatus"), EVALUATOR_DEL_ENUM("evaluatordel"), OBJ_DEL_ENUM("objdel"),
    SUBTASK_FINISH_ENUM("subtaskfinish");

    private final String code;

    EvalValidTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
