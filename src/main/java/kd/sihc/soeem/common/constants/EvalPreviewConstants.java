package kd.sihc.soeem.common.constants;

/**
 * 评估预览常量
 */
public interface EvalPreviewConstants {

    /**
     * 单选题选项（至多20个）
     */
    String[] SIN_SELECTS = options("sin_selectbox");

    /**
     * 多选题选项（至多20个）
     */
    String[] MUL_SELECTS = options("mul_selectbox");

    /**
     * 通栏布局的单选题选项
     */
    String[] SIN_SELECTS_DIRE = options("sin_selectboxdire");

    /**
     * 通栏布局的多选题选项
     */
    String[] MUL_SELECTS_DIRE = options("mul_selectboxdire");

    static String[] options(String prefix) {
        String[] keys = new String[20];
        for (int index = 0; index < keys.length; index++) {
            keys[index] = prefix + index;
        }
        return keys;
    }
}
