/*
 * Lists the three template design steps, each carrying the key of its tab page, which getCode
 * returns unchanged.
 */
package kd.sihc.soeem.common.constants.tpl;

/**
 * 测评模板设计步骤：编码为模板设计步骤页签的标识
 */
public enum EvaluationTplDesignStepEnum {

    /**
     * 添加指标
     */
    ADD("addindtabpageap"),
    /**
     * 快速设置指标
     */
    QUICK_SET("setindtabpageap"),
    /**
     * 设置分组
     */
    SET_GROUP("setgrouptabpageap");

    private final String code;

    EvaluationTplDesignStepEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
