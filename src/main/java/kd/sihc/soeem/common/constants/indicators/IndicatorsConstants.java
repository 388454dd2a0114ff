package kd.sihc.soeem.common.constants.indicators;

/**
 * 测评指标常量
 */
public interface IndicatorsConstants {
}
