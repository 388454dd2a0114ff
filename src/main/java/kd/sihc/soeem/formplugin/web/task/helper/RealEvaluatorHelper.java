/*
 * Detects and resets the real-evaluator settings on the rows of a form's contententryentity.
 * hasRealEvaluatorInfo inspects a data entity. deleteRealEvaluatorInfo writes default values
 * through the view's model and clears the real-evaluator sub-entry. Unlike the anonymous helper,
 * it compares only three fields against fixed values and catches no exceptions.
 */
package kd.sihc.soeem.formplugin.web.task.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * <p>真实评估人工具类</p>
 *
 */
public class RealEvaluatorHelper {

    /**
     * 当表单的dataEntity有真实评估人相关信息的时候返回true
     *
     * @param dataEntity 表单的dataEntity
     * @return 判断结果
     */
    public static boolean hasRealEvaluatorInfo(DynamicObject dataEntity) {
        if (dataEntity == null) {
            return Boolean.FALSE;
        }
        DynamicObjectCollection contentEntry = dataEntity.getDynamicObjectCollection("contententryentity");
        if (contentEntry == null || contentEntry.size() == 0) {
            return Boolean.FALSE;
        }
        // A row counts when it has real-evaluator sub-rows, when specificevaluator is "20", when
        // evaluatornummax is non-zero, or when evalmainbody is "10". The first such row returns
        // true.
        for (DynamicObject entry : contentEntry) {
            DynamicObjectCollection subEntry = entry.getDynamicObjectCollection("evaluatorrealsubentry");
            if (subEntry != null && subEntry.size() > 0) {
                return Boolean.TRUE;
            }
            String specific = entry.getString("specificevaluator");
            int numMax = entry.getInt("evaluatornummax");
            String mainBody = entry.getString("evalmainbody");
            if (HRStringUtils.equals("20", specific)
                    || numMax != 0
                    || HRStringUtils.equals("10", mainBody)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 删除真实评估人相关信息：真实评估人类型、人选、评估主体
     *
     * @param view 页面视图
     */
    public static void deleteRealEvaluatorInfo(IFormView view) {
        if (view == null) {
            return;
        }
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("contententryentity");
        if (entryEntity == null || entryEntity.size() == 0) {
            return;
        }
        // The values written here are exactly the ones hasRealEvaluatorInfo treats as absent, so
        // afterwards that check depends only on the sub-rows.
        for (DynamicObject entry : entryEntity) {
            entry.set("specificevaluator", "10");
            entry.set("evaluatornummax", 0);
            entry.set("evalmainbody", "20");
        }
        view.updateView("contententryentity");
        view.getModel().deleteEntryData("evaluatorrealsubentry");
        view.updateView("evaluatorrealsubentry");
    }

}
