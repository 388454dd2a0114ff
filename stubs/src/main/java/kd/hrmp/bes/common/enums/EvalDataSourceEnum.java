// Stand-in for the evaluation service's sources of the evaluator whose evaluations a page shows (10 employee, 11 outer
// person, 12 system user, 21 anonymous account, 22 anonymous by number; 31: the evaluator's evaluations of one evaluated object).
package kd.hrmp.bes.common.enums;

public enum EvalDataSourceEnum {
    ENTERPRISE_PERSON("10"),
    OUTSIDE_PERSON("11"),
    SYSTEM_USER("12"),
    NUMBER_ANON("22"),
    ACCOUNT_ANON("21"),
    EVALUATED_ENTRYID("31");

    private final String code;

    EvalDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
