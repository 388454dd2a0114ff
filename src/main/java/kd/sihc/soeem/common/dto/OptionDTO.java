/*
 * Carries one indicator option as a plain bean: its name, a BigDecimal score that keeps exact
 * decimal places, and a flag for whether the option needs review.
 */
package kd.sihc.soeem.common.dto;

import java.math.BigDecimal;

/**
 * 指标选项：选项名称、选项分值、是否需要复核
 */
public class OptionDTO {

    private String name;
    private BigDecimal score;
    /**
     * The review flag is a string, not a boolean, so it stays null until set.
     */
    private String needResopt;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }

    public String getNeedResopt() {
        return needResopt;
    }

    public void setNeedResopt(String needResopt) {
        this.needResopt = needResopt;
    }
}
