/*
 * Holds the control keys and field lists that build the evaluation preview page. The option box
 * keys come in blocks of twenty made by options, and each card array names row fields in display
 * order. The anonymous evaluator identities are kept as string codes so they can be checked with a
 * list lookup.
 */
package kd.sihc.soeem.common.constants;

import java.util.Arrays;
import java.util.List;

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

    /**
     * 被评人员卡片的全部内容项（内容项标识即人员行的字段名），按卡片上的顺序
     */
    String[] PERALLINFO = {"pernumber", "pername", "gender", "birthday", "age", "percompany", "peradminorg",
            "perposition", "perstdpos", "perjob", "cadrecategory"};

    /**
     * 被评人员卡片上以“ | ”连成一行显示的内容项（姓名、工号之外的）
     */
    String[] PERINFO = {"gender", "birthday", "age", "percompany", "peradminorg", "perposition", "perstdpos", "perjob",
            "cadrecategory"};

    /**
     * 被评组织卡片的全部内容项（内容项标识即组织行的字段名），按卡片上的顺序
     */
    String[] ORGALLINFO = {"orgnumber", "orgname", "parmanageorg", "subcompany"};

    /**
     * 被评组织卡片上带名称（上级行政组织：、所属公司：）连成一行显示的内容项
     */
    String[] ORGINFO = {"parmanageorg", "subcompany"};

    /**
     * 被评人员卡片头部的内容项（姓名、工号）
     */
    String[] HEADPERINFO = {"pername", "pernumber"};

    /**
     * 被评组织卡片头部的内容项（组织名称、编码）
     */
    String[] HEADORGINFO = {"orgname", "orgnumber"};

    /**
     * 在线评价的评估人身份（页面缓存cache_evaluatorenum）：1 模拟评价（预览链接，无评估人，评价内容的全部被评对象），
     * 2 实名任务的评估人，7 匿名任务的评估人，8 匿名账号；2、7、8 只评价自己有子任务的被评对象。
     * 以下为匿名评估人：不逐个保存、提交，最后全部提交，任务允许时可放弃评价
     */
    List<String> GNETASKANONTYPE = Arrays.asList("7", "8");

    /**
     * Builds twenty keys from a prefix with suffixes 0 to 19, so options("sin_selectbox") gives
     * sin_selectbox0 through sin_selectbox19; it runs when the interface's constants are
     * initialised.
     */
    static String[] options(String prefix) {
        // The array length of 20 is the cap of twenty option keys per question stated on the
        // constants above.
        String[] keys = new String[20];
        for (int index = 0; index < keys.length; index++) {
            // The suffix is the zero-based index, so the last key ends in 19, not 20.
            keys[index] = prefix + index;
        }
        return keys;
    }
}
