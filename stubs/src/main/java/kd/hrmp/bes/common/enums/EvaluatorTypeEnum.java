// Stand-in for the evaluation service's kinds of evaluator of a task: named (real) or anonymous, as the task's
// realorcryptonym says.
package kd.hrmp.bes.common.enums;

public enum EvaluatorTypeEnum {
    REAL("1"), ANONYMOUS("2");

    private final String code;

    EvaluatorTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static EvaluatorTypeEnum getEnumByCode(String code) {
        for (EvaluatorTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
