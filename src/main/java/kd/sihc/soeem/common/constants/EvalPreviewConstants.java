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

    static String[] options(String prefix) {
        String[] keys = new String[20];
        for (int index = 0; index < keys.length; index++) {
            keys[index] = prefix + index;
        }
        return keys;
    }
}
