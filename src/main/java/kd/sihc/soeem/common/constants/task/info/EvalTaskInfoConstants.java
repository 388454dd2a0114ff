package kd.sihc.soeem.common.constants.task.info;

/**
 * 测评任务信息常量
 */
public interface EvalTaskInfoConstants {
}
