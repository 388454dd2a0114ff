package kd.sihc.soeem.common.constants.tpl;

/**
 * 测评模板区域：记分区、开放设计区、总评区
 */
public enum EvaluationTplAreaEnum {

    /**
     * 记分区
     */
    SCORE("0"),
    /**
     * 开放设计区
     */
    OPEN_DESIGN("1"),
    /**
     * 总评区
     */
    TOTAL_EVAL("2");

    private final String code;

    EvaluationTplAreaEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
