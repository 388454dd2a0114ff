// Stand-in for the evaluation service's ways a task starts (field autostart): by hand, or at its start date.
package kd.hrmp.bes.common.enums;

public enum EvalTaskStartTypeEnum {
    MANUAL("0"), AUTO("1");

    private final String code;

    EvalTaskStartTypeEnum(String code) {
        this.code = code;
    }

    public static EvalTaskStartTypeEnum getEnumByCode(String code) {
        for (EvalTaskStartTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
