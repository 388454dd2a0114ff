// Stand-in for the evaluation service's sources of the evaluator whose evaluations a page shows (1 employee, 2 outer
// person, 3 system user, 4 anonymous by number, 5 anonymous account; 31: the evaluator's evaluations of one evaluated object).
package kd.hrmp.bes.common.enums;

public enum EvalDataSourceEnum {
    ENTERPRISE_PERSON("1"),
    OUTSIDE_PERSON("2"),
    SYSTEM_USER("3"),
    NUMBER_ANON("4"),
    ACCOUNT_ANON("5"),
    EVALUATED_ENTRYID("31");

    private final String code;

    EvalDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
