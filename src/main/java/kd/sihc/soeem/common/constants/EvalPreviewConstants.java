package kd.sihc.soeem.common.constants;

/**
 * 评估预览常量
 */
public interface EvalPreviewConstants {
}
