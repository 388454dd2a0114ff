// Stand-in for the evaluation service's sources of the evaluator whose evaluations a page shows (31: the evaluator's
// evaluations of one evaluated object).
package kd.hrmp.bes.common.enums;

public enum EvalDataSourceEnum {
    EVALUATED_ENTRYID("31");

    private final String code;

    EvalDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
