/*
 * Detects and resets the anonymous-evaluator settings on the rows of a form's contententryentity.
 * hasAnonEvaluatorInfo reads a data entity. It reports whether any row has anonymous-evaluator
 * sub-rows, or values that differ from the fixed defaults or from the parameter record returned by
 * EvalParamConfigService.getConfigDyn. deleteAnonEvaluatorInfo writes those defaults back through
 * the view's model, clears the sub-entry and refreshes the view. Both methods read the same
 * parameter record, so the values one writes are the values the other treats as unchanged. Errors
 * in either method are logged and not thrown.
 */
package kd.sihc.soeem.formplugin.web.task.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.config.EvalParamConfigService;

/**
 * <p>匿名评估人相关信息的工具类</p>
 *
 */
public class AnonEvaluatorHelper {

    /**
     * Both methods log caught exceptions here instead of propagating them.
     */
    private static Log LOG = LogFactory.getLog(AnonEvaluatorHelper.class);

    /**
     * 当表单的dataEntity有匿名评估人相关信息的时候返回true
     *
     * @param dataEntity 表单的dataEntity
     * @return 判断结果
     */
    public static boolean hasAnonEvaluatorInfo(DynamicObject dataEntity) {
        if (dataEntity == null) {
            return Boolean.FALSE;
        }
        try {
            DynamicObjectCollection contentEntry = dataEntity.getDynamicObjectCollection("contententryentity");
            if (contentEntry == null || contentEntry.size() == 0) {
                return Boolean.FALSE;
            }
            // Without the parameter record the method answers false, even if sub-rows exist.
            DynamicObject configDyn = EvalParamConfigService.getConfigDyn();
            if (configDyn == null) {
                return Boolean.FALSE;
            }
            // The first qualifying row ends the scan with true, and later rows are not read.
            for (DynamicObject entry : contentEntry) {
                DynamicObjectCollection subEntry = entry.getDynamicObjectCollection("evaluatoranonsubentry");
                if (subEntry != null && subEntry.size() > 0) {
                    return Boolean.TRUE;
                }
                String specific = entry.getString("specificevaluator");
                int numMax = entry.getInt("evaluatornummax");
                String mainBody = entry.getString("evalmainbody");
                String mode = entry.getString("anonmode");
                String accountLetter = entry.getString("accountletter");
                int accountDigit = entry.getInt("accountnumdigit");
                String pwdLetter = entry.getString("pwdletter");
                String symbol = entry.getString("pwdspecialsymbol");
                int pwdDigit = entry.getInt("pwdnumdigit");
                // 与默认值或参数配置不一致时视为存在匿名评估人信息
                if (HRStringUtils.equals("20", specific)
                        || numMax != 0
                        || HRStringUtils.equals("10", mainBody)
                        || !HRStringUtils.equals(configDyn.getString("anonmode"), mode)
                        || !HRStringUtils.equals(configDyn.getString("accountletter"), accountLetter)
                        || accountDigit != configDyn.getInt("accountnumdigit")
                        || !HRStringUtils.equals(configDyn.getString("pwdletter"), pwdLetter)
                        || !HRStringUtils.equals(configDyn.getString("pwdspecialsymbol"), symbol)
                        || pwdDigit != configDyn.getInt("pwdnumdigit")) {
                    // Example: a row whose accountnumdigit is 8 while the parameter record holds 6
                    // returns true here, even if every other field matches.
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        } catch (Exception exception) {
            // Any exception is logged and the method falls through to false.
            LOG.error("hasAnonEvaluatorInfo error:", exception);
        }
        return Boolean.FALSE;
    }

    /**
     * 删除匿名评估人相关信息：必填/必填：是、方式为无、账号规则、密码规则、匿名评估人选择框
     *
     * @param view 页面视图
     */
    public static void deleteAnonEvaluatorInfo(IFormView view) {
        if (view == null) {
            return;
        }
        try {
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("contententryentity");
            if (entryEntity == null || entryEntity.size() == 0) {
                return;
            }
            DynamicObject configDyn = EvalParamConfigService.getConfigDyn();
            // With no parameter record, fixed fallback values replace the configured anonymous
            // mode, account rule and password rule. The first three fields are reset the same way
            // in both branches.
            if (configDyn == null) {
                for (DynamicObject entry : entryEntity) {
                    entry.set("specificevaluator", "10");
                    entry.set("evaluatornummax", 0);
                    entry.set("evalmainbody", "20");
                    entry.set("anonmode", "10");
                    entry.set("accountletter", "CPRW");
                    entry.set("accountnumdigit", 6);
                    entry.set("pwdletter", null);
                    entry.set("pwdspecialsymbol", null);
                    entry.set("pwdnumdigit", 6);
                }
            } else {
                // Copying from the parameter record makes these fields compare equal in a later
                // hasAnonEvaluatorInfo call.
                for (DynamicObject entry : entryEntity) {
                    entry.set("specificevaluator", "10");
                    entry.set("evaluatornummax", 0);
                    entry.set("evalmainbody", "20");
                    entry.set("anonmode", configDyn.getString("anonmode"));
                    entry.set("accountletter", configDyn.getString("accountletter"));
                    entry.set("accountnumdigit", configDyn.getInt("accountnumdigit"));
                    entry.set("pwdletter", configDyn.getString("pwdletter"));
                    entry.set("pwdspecialsymbol", configDyn.getString("pwdspecialsymbol"));
                    entry.set("pwdnumdigit", configDyn.getInt("pwdnumdigit"));
                }
            }
            // Sub-rows are removed after the field reset. Both entries are then refreshed so the
            // client shows the new state.
            view.getModel().deleteEntryData("evaluatoranonsubentry");
            view.updateView("contententryentity");
            view.updateView("evaluatoranonsubentry");
        } catch (Exception exception) {
            // A failure part way through is only logged, and rows already reset keep their new
            // values.
            LOG.error("deleteAnonEvaluatorInfo error: ", exception);
        }
    }

}
