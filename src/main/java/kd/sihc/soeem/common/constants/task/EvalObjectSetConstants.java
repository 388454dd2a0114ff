package kd.sihc.soeem.common.constants.task;

/**
 * 设置被评估对象常量
 */
public interface EvalObjectSetConstants {
}
