/*
 * Names the three template areas, each pairing a stored code from 0 to 2 with a display name that
 * getName localises through the resource manager.
 */
package kd.sihc.soeem.common.constants.tpl;

import kd.bos.dataentity.resource.ResManager;

/**
 * 测评模板区域：记分区、开放设计区、总评区
 */
public enum EvaluationTplAreaEnum {

    /**
     * 记分区
     */
    SCORE("0", "记分区"),
    /**
     * 开放设计区
     */
    OPEN_DESIGN("1", "开放设计区"),
    /**
     * 总评区
     */
    TOTAL_EVAL("2", "总评区");

    private final String code;
    private final String name;

    EvaluationTplAreaEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The resource key joins the enum name and the code, e.g. EvaluationTplAreaEnum_2 for the
        // total evaluation area, with the stored Chinese name passed as its text.
        return ResManager.loadKDString(name, "EvaluationTplAreaEnum_" + code, "sihc-soeem-common");
    }
}
