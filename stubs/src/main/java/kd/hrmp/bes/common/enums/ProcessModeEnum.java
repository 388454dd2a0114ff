// Stand-in for the evaluation service's ways of treating, when a task ends, the evaluations not given (field processmode).
package kd.hrmp.bes.common.enums;

public enum ProcessModeEnum {
    WAIVE("1", "弃权");

    private final String code;
    private final String name;

    ProcessModeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** The name of the way of this code; none for an unknown code. */
    public static String getName(String code) {
        for (ProcessModeEnum mode : values()) {
            if (mode.code.equals(code)) {
                return mode.name;
            }
        }
        return null;
    }
}
