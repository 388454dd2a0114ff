package kd.sihc.soeem.common.constants;

/**
 * 设置指标常量
 */
public interface SetIndicatorConstants {
}
