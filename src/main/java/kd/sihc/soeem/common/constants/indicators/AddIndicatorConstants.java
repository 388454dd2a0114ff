package kd.sihc.soeem.common.constants.indicators;

/**
 * 添加指标常量
 */
public interface AddIndicatorConstants {
}
