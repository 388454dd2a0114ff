package kd.sihc.soeem.common.constants.tpl;

/**
 * 测评模板常量
 */
public interface EvaluationTplConstants {
}
