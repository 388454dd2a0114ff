// Stand-in for the evaluation service's sub-task statuses (taskstatus of bes_evalsubtask: B pending, C submitted,
// D waived).
package kd.hrmp.bes.common.enums;

public enum EvalSubTaskStatusEnum {
    UN_EVALUATE("B"),
    EVALUATED("C"),
    ABSTAINED("D");

    private final String code;

    EvalSubTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** Whether a sub-task of this status is given: submitted or waived. */
    public static boolean isGiven(String taskStatus) {
        return EVALUATED.code.equals(taskStatus) || ABSTAINED.code.equals(taskStatus);
    }
}
