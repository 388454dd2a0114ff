package kd.sihc.soeem.common.constants;

/**
 * 测评常量
 */
public interface EvaluationConstants {
}
