// Stand-in for the evaluation service's kinds of named evaluator a link is for: of the HR system (1) or outer (2).
package kd.hrmp.bes.common.enums;

public enum EvaluatorType {
    SYSTEM_IN("1"), SYSTEM_OUT("2");

    private final String code;

    EvaluatorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
