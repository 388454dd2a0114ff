package kd.sihc.soeem.common.constants.track;

/**
 * 跟踪评估详情常量
 */
public interface EvaluatorDetailConstant {
}
