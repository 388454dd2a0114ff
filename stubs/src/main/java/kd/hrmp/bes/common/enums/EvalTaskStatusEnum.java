// Stand-in for the evaluation service's task statuses (field evaltaskstatus).
package kd.hrmp.bes.common.enums;

public enum EvalTaskStatusEnum {
    ON_HOLD("A"), PENDING_START("B"), IN_PROGRESS("C"), PAUSED("D"), ENDED("E"), TERMINATED("F");

    private final String code;

    EvalTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static EvalTaskStatusEnum getEnumByCode(String code) {
        for (EvalTaskStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
