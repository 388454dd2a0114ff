/*
 * Configures the anonymous evaluators of one evaluation content row held by a parent view. On load
 * it seeds the form from the matching parent row. It then keeps field visibility and mandatory
 * flags in line with four choices: specific evaluator, user-as-subject, anonymity mode and
 * external evaluators. Changes to a fixed set of header fields and external evaluator fields are
 * pushed to the parent through SetAnonEvaluatorHelper as they happen. A switch that would discard
 * existing evaluator rows opens a confirm dialog whose callback id names the switch: Yes clears
 * the rows and mirrors the deletion to the parent, while Cancel writes the previous value back.
 * Account generation and subject selection are validated after their operations, then finished in
 * the confirm callback or in the modal form's close callback.
 */
package kd.sihc.soeem.formplugin.web.task.setevaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.config.EvalParamConfigService;
import kd.sihc.soeem.business.domain.setanonevaluator.SetAnonEvaluatorHelper;

/**
 * 匿名评委设置插件
 */
public class SetAnonEvaluatorPlugin extends HRDynamicFormBasePlugin{
    private static final Log LOG = LogFactory.getLog(SetAnonEvaluatorPlugin.class);
    //匿名方式默认值，存在评估参数配置时取配置中的匿名方式
    private static String CONFIG_ANON_MODE = "10";

    /**
     * Runs before binding, so the initial row values and the configured anonymity mode are in
     * place before afterBindData decides what is visible.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //评估内容id
        List<Long> contentIds = (List<Long>)getView().getFormShowParameter().getCustomParam("contententryentityids");
        LOG.info("beforeBindData contentIds : {}", contentIds);
        // Only the first id is matched against the parent's content rows, and the loop stops at
        // the first match. Nothing is initialized when the list is null or empty, the parent view
        // is absent, or no row id matches.
        if (contentIds != null && contentIds.size() > 0) {
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("contententryentity");
                if (entryEntity != null && entryEntity.size() > 0) {
                    for (DynamicObject entry : entryEntity) {
                        long entryId = entry.getLong("id");
                        // The Long from the list is unboxed for this comparison, so ids are
                        // compared by numeric value.
                        if (contentIds.get(0) == entryId) {
                            //初始化匿名评委信息
                            SetAnonEvaluatorHelper.initializeData(entry, getView());
                            break;
                        }
                    }
                }
            }
        }
        //评估参数配置数据
        DynamicObject configDyn = EvalParamConfigService.getConfigDyn();
        // The configured mode overwrites the default "10". Because the field is static, any later
        // instance sees the value loaded most recently, and setHasSpecificEvaluator applies it as
        // the mode.
        if (configDyn != null) {
            //匿名方式
            CONFIG_ANON_MODE = configDyn.getString("anonmode");
        }
    }

    /**
     * Sets the initial layout from the bound values. The same show/hide rules are reapplied
     * piecewise by the property handlers and confirm callbacks, so a rule changed here usually has
     * to change there too.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String specific = getView().getModel().getDataEntity().getString("specificevaluator");
        String mainBody = getView().getModel().getDataEntity().getString("evalmainbody");
        // Specific evaluators ("10") with the user not being the subject ("20") makes the
        // evaluator count limit mandatory, the same rule setNotNeedMainBody applies.
        if (HRStringUtils.equals("10", specific) && HRStringUtils.equals("20", mainBody)) {
            DecimalEdit decimalEdit = (DecimalEdit)getView().getControl("evaluatornummax");
            decimalEdit.setMustInput(true);
        }
        // With no specific evaluators ("20") almost the whole setup is hidden and only the special
        // detail panel shows. The else branch covers "10" and any other value.
        if (HRStringUtils.equals("20", specific)) {
            //隐藏用户是否是主体、匿名设置、评委信息分录、设置评价主体按钮、导出、生成账号/密码、空白行面板、评委范围、设置外部评委
            getView().setVisible(Boolean.FALSE, new String[]{"evalmainbody", "anonymousset", "entryentity",
                "setevaluatorbody", "export", "generateaccount", "blankflexpanelap", "evaluatorscope", "setouterevaluator"});
            //显示‘特别详情’空白内容面板
            getView().setVisible(Boolean.TRUE, new String[]{"specblankflexpanelap"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"specblankflexpanelap"});
            String mode = getView().getModel().getDataEntity().getString("anonmode");
            // Mode "20" hides every account and password control. The evaluator rows stay visible
            // only when the user is not "20"; for example, mode "20" with subject "20" shows the
            // blank panel and hides the rows.
            if (HRStringUtils.equals("20", mode)) {
                //隐藏生成账号、导出及账号/密码生成方式相关面板
                getView().setVisible(Boolean.FALSE, new String[]{"generateaccount", "export", "flexpanelap1", "flexpanelap2",
                    "accountanon", "passwordanon"});
                //用户是否是主体（否）
                if (HRStringUtils.equals("20", mainBody)) {
                    getView().setVisible(Boolean.TRUE, new String[]{"blankflexpanelap"});
                    getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
                } else {
                    getView().setVisible(Boolean.FALSE, new String[]{"blankflexpanelap"});
                    getView().setVisible(Boolean.TRUE, new String[]{"entryentity"});
                }
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"blankflexpanelap"});
            }
            //用户是否是主体（否）
            if (HRStringUtils.equals("20", mainBody)) {
                //隐藏本次评价主体匿名信息、评委权重右侧文字、参评人数、主体提交评价的描述说明、设置评价主体按钮
                getView().setVisible(Boolean.FALSE, new String[]{"evalbodynameanon", "evalbodyweightanon", "participantnumber",
                        "descriptionanon", "setevaluatorbody"});
            } else if (HRStringUtils.equals("10", mainBody)) {
                //用户是否是主体（是）
                //隐藏评价者人数上限、空白行面板、生成账号
                getView().setVisible(Boolean.FALSE, new String[]{"evaluatornummax", "blankflexpanelap", "generateaccount"});
            }
        }

        // This check runs outside the specific evaluator branches, so the external panel is hidden
        // whenever the flag is "20", whatever specificevaluator holds.
        if (HRStringUtils.equals("20", getView().getModel().getDataEntity().getString("setouterevaluator"))) {
            //是否设置外部评委（否）
            //隐藏外部评委信息分录面板
            getView().setVisible(Boolean.FALSE, new String[]{"outerevaluatorpanelap"});
        }
    }

    /**
     * The operation source is cast to AbstractOperate only to read its key. The entry view is
     * refreshed before export_entrydata_hr runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals("export_entrydata_hr", operateKey)) {
            //导出前刷新分录视图
            getView().updateView("entryentity");
        }
    }

    /**
     * Dispatches on the changed field name. The branches first adjust the layout, open a confirm
     * dialog or reject a value; unless a value was rejected, listed fields are then mirrored to
     * the parent content row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (HRStringUtils.equals("specificevaluator", name)) {
            //是否有特定评委
            String specific = getView().getModel().getDataEntity().getString(name);
            // Only "10" and "20" change the layout; any other value still reaches the sync below.
            if (HRStringUtils.equals("10", specific)) {
                //有特定评委，将评价者信息分录显示
                setHasSpecificEvaluator();
            } else if (HRStringUtils.equals("20", specific)) {
                setNotHasSpecificEvaluator();
            }
        } else if (HRStringUtils.equals("evalmainbody", name)) {
            //用户是否是主体
            String mainBody = getView().getModel().getDataEntity().getString(name);
            // As above, only "10" and "20" are acted on. Both paths may defer the work to a
            // confirm dialog when evaluator rows exist.
            if (HRStringUtils.equals("10", mainBody)) {
                setNeedMainBody();
            } else if (HRStringUtils.equals("20", mainBody)) {
                setNotNeedMainBody();
            }
        } else if (HRStringUtils.equals("anonmode", name)) {
            //匿名方式
            setAnonModeData();
        } else if (Arrays.asList("accountletter", "pwdletter").contains(name)) {
            //账号/密码生成方式字母字段：校验不通过则清空
            String letter = getView().getModel().getDataEntity().getString(name);
            // A value that fails the letter check is cleared, and the early return keeps the
            // rejected text from being synced to the parent.
            if (!SetAnonEvaluatorHelper.isMatchLetter(letter)) {
                getView().getModel().setValue(name, null);
                return;
            }
        } else if (HRStringUtils.equals("pwdspecialsymbol", name)) {
            //密码生成方式特殊符号字段：校验不通过则清空
            String symbol = getView().getModel().getDataEntity().getString(name);
            // Same rule for the special symbol: a failing value is cleared and not synced.
            if (!SetAnonEvaluatorHelper.isSpecialSymbol(symbol)) {
                getView().getModel().setValue(name, null);
                return;
            }
        } else if (HRStringUtils.equals("setouterevaluator", name)) {
            //是否设置外部评委
            setOuterEvaluatorInfo();
        }

        //需要同步匿名评委修改
        List<String> fieldList = Arrays.asList("specificevaluator", "evalmainbody", "evaluatornummax", "anonmode", "accountletter",
            "accountnumdigit", "pwdletter", "pwdspecialsymbol", "pwdnumdigit", "evaluatorscope", "setouterevaluator");
        // The sync runs even when a branch above only opened a confirm dialog, so the parent
        // receives the new value at once. A Cancel in confirmCallBack writes the old value back
        // and syncs again.
        if (fieldList.contains(name)) {
            //同步更新评估内容评委修改
            SetAnonEvaluatorHelper.syncAnonEvaluatorToContentEntity(getView(), name);
        }
        //需要同步外部评委修改
        List<String> outerEvaluatorList = Arrays.asList("evaloroutnameanon", "evalorouttelanon", "evaloroutemailanon", "evaloroutcompanyanon",
            "evaloroutadminorganon", "evaloroutposanon", "evaloroutstdposanon", "evaloroutjobanon");
        // Only the first element of the change set is forwarded to the helper together with the
        // field name.
        if (outerEvaluatorList.contains(name)) {
            //更新评估内容外部评委修改
            ChangeData changeData = args.getChangeSet()[0];
            SetAnonEvaluatorHelper.syncOuterEvaluatorInfoToParent(getView(), name, changeData);
        }
    }

    /**
     * 设置外部评委信息
     */
    private void setOuterEvaluatorInfo() {
        // "10" just shows the external panel. Any other value hides it, but when external rows
        // exist it first asks under callback id setouterevaluator; on Yes, confirmCallBack deletes
        // the rows, syncs the deletion and hides the panel.
        String outerEvaluator = getView().getModel().getDataEntity().getString("setouterevaluator");
        if (HRStringUtils.equals("10", outerEvaluator)) {
            //设置外部评委，显示外部评委信息
            getView().setVisible(Boolean.TRUE, new String[]{"outerevaluatorpanelap"});
        } else {
            //取消设置外部评委，清空数据，隐藏外部评委信息
            DynamicObjectCollection entryEntity = getView().getModel().getEntryEntity("outerentryentity");
            if (entryEntity != null && entryEntity.size() > 0) {
                String message = ResManager.loadKDString("关闭后将清空外部评价者范围数据，是否确定？", "SetAnonEvaluatorPlugin_3", "sihc-soeem-formplugin");
                getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("setouterevaluator", this));
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"outerevaluatorpanelap"});
            }
        }
    }

    /**
     * 切换匿名方式，按匿名方式和用户是否是主体控制字段显示
     */
    private void setAnonModeData() {
        // The mode read here is the value the user just chose. With existing rows the layout is
        // left alone: the "anonmode" confirm branch applies the same layout after clearing rows,
        // or Cancel flips the mode back.
        String mode = getView().getModel().getDataEntity().getString("anonmode");
        //如果已生成评委，切换将弹框询问是否确定
        DynamicObjectCollection entryEntity = getView().getModel().getEntryEntity("entryentity");
        if (entryEntity != null && entryEntity.size() > 0) {
            getView().showConfirm(getClearDataMessage(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("anonmode", this));
        } else {
            if (HRStringUtils.equals("10", mode)) {
                String mainBody = getView().getModel().getDataEntity().getString("evalmainbody");
                if (HRStringUtils.equals("10", mainBody)) {
                    // In mode "10" with the user as subject, the account controls appear but
                    // generateaccount stays hidden, matching setNeedMainBody.
                    getView().setVisible(Boolean.TRUE, new String[]{"export", "flexpanelap1", "flexpanelap2",
                        "accountanon", "passwordanon", "entryentity"});
                } else {
                    getView().setVisible(Boolean.TRUE, new String[]{"generateaccount", "export", "flexpanelap1", "flexpanelap2",
                            "accountanon", "passwordanon", "entryentity"});
                }
                getView().setVisible(Boolean.FALSE, new String[]{"blankflexpanelap"});
            } else if (HRStringUtils.equals("20", mode)) {
                getView().setVisible(Boolean.FALSE, new String[]{"generateaccount", "export", "flexpanelap1", "flexpanelap2",
                        "accountanon", "passwordanon"});
                String mainBody = getView().getModel().getDataEntity().getString("evalmainbody");
                if (HRStringUtils.equals("20", mainBody)) {
                    getView().setVisible(Boolean.TRUE, new String[]{"blankflexpanelap"});
                    getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
                } else {
                    getView().setVisible(Boolean.FALSE, new String[]{"blankflexpanelap"});
                    getView().setVisible(Boolean.TRUE, new String[]{"entryentity"});
                }
            }
        }
    }

    /**
     * 用户是主体时，显示参评主体匿名等相关字段，隐藏评价者人数上限
     */
    private void setNeedMainBody() {
        //如果已生成评委，切换将弹框询问是否确定
        DynamicObjectCollection entryEntity = getView().getModel().getEntryEntity("entryentity");
        // Existing rows defer the whole switch to callback id evalmainbody10. Its Yes branch
        // deletes the rows, then repeats the steps of the else branch below.
        if (entryEntity != null && entryEntity.size() > 0) {
            getView().showConfirm(getClearDataMessage(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("evalmainbody10", this));
        } else {
            //评价者人数上限设置为非必填，清空数据；隐藏字段
            getView().getModel().setValue("evaluatornummax", 0);
            // The limit is reset to 0 before it is made optional. A limit of 0 is also what
            // afterDoOperation rejects as not filled in for account generation.
            DecimalEdit decimalEdit = (DecimalEdit)getView().getControl("evaluatornummax");
            decimalEdit.setMustInput(false);
            //显示参评主体匿名等字段，评价者信息分录字段
            getView().setVisible(Boolean.TRUE, new String[]{"evalbodynameanon", "evalbodyweightanon", "participantnumber",
                    "descriptionanon", "setevaluatorbody", "entryentity"});
            //隐藏评价者人数上限、空白行面板、生成账号
            getView().setVisible(Boolean.FALSE, new String[]{"evaluatornummax", "blankflexpanelap", "generateaccount"});
        }
    }

    /**
     * 用户不是主体时，隐藏参评主体匿名等相关字段，显示评价者人数上限
     */
    private void setNotNeedMainBody() {
        //如果已生成评委，切换将弹框询问是否确定
        DynamicObjectCollection entryEntity = getView().getModel().getEntryEntity("entryentity");
        // With rows present, callback id evalmainbody20 carries this switch, and on Yes it
        // performs the same steps after clearing the rows.
        if (entryEntity != null && entryEntity.size() > 0) {
            getView().showConfirm(getClearDataMessage(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("evalmainbody20", this));
        } else {
            //评价者人数上限设置为必填
            DecimalEdit decimalEdit = (DecimalEdit)getView().getControl("evaluatornummax");
            decimalEdit.setMustInput(true);
            String mode = getView().getModel().getDataEntity().getString("anonmode");
            // In mode "20" the blank panel replaces the rows. Otherwise the rows and the
            // generateaccount button are shown.
            if (HRStringUtils.equals("20", mode)) {
                getView().setVisible(Boolean.TRUE, new String[]{"blankflexpanelap"});
                getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"blankflexpanelap"});
                getView().setVisible(Boolean.TRUE, new String[]{"entryentity", "generateaccount"});
            }
            //隐藏参评主体匿名等字段
            getView().setVisible(Boolean.FALSE, new String[]{"evalbodynameanon", "evalbodyweightanon", "participantnumber",
                    "descriptionanon", "setevaluatorbody"});
            //显示评价者人数上限
            getView().setVisible(Boolean.TRUE, new String[]{"evaluatornummax"});
        }
    }

    /**
     * 有特定评委，将评价者信息分录显示
     */
    private void setHasSpecificEvaluator() {
        // Applies without any confirmation. It forces the subject to "20" and the mode to
        // CONFIG_ANON_MODE, then clears the count limit, scope and external evaluator flag before
        // making the limit mandatory.
        getView().getModel().setValue("evalmainbody", "20");
        getView().getModel().setValue("anonmode", CONFIG_ANON_MODE);
        //清空评价者人数上限数据，并设置为必填
        getView().getModel().setValue("evaluatornummax", 0);
        getView().getModel().setValue("evaluatorscope", null);
        getView().getModel().setValue("setouterevaluator", "20");
        DecimalEdit decimalEdit = (DecimalEdit)getView().getControl("evaluatornummax");
        decimalEdit.setMustInput(true);
        // The mode is read back after being set, so the branch follows CONFIG_ANON_MODE. "10"
        // shows rows, scope and account controls; anything else shows the blank panel instead of
        // rows.
        String mode = getView().getModel().getDataEntity().getString("anonmode");
        //特别详细说明隐藏
        getView().setVisible(Boolean.FALSE, new String[]{"specblankflexpanelap"});
        if (HRStringUtils.equals("10", mode)) {
            //账号方式，显示评委信息分录、评委范围、导出及生成账号等字段
            getView().setVisible(Boolean.TRUE, new String[]{"evalmainbody", "anonymousset", "entryentity", "evaluatorscope",
                "setouterevaluator", "export", "generateaccount"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"evalmainbody", "anonymousset", "blankflexpanelap",
                    "evaluatorscope", "setouterevaluator"});
        }
    }

    /**
     * 无特定评委时，隐藏评价者信息分录
     */
    private void setNotHasSpecificEvaluator() {
        //如果已生成评委，切换将弹框询问是否确定
        DynamicObjectCollection entryEntity = getView().getModel().getEntryEntity("entryentity");
        DynamicObjectCollection outerEntryEntity = getView().getModel().getEntryEntity("outerentryentity");
        // Internal and external rows both count here, because the "specificevaluator" confirm
        // branch clears both entries and their parent sub-entries.
        if ((entryEntity != null && entryEntity.size() > 0) || (outerEntryEntity != null && outerEntryEntity.size() > 0)) {
            getView().showConfirm(getClearDataMessage(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("specificevaluator", this));
        } else {
            // With nothing to clear, the reset applies at once: subject and mode are forced to
            // "20", the count limit becomes 0 and optional, the scope is emptied and external
            // evaluators are turned off.
            getView().getModel().setValue("evalmainbody", "20");
            getView().getModel().setValue("anonmode", "20");
            //评价者人数上限设置为非 必填，清空评价者人数上限数据
            getView().getModel().setValue("evaluatornummax", 0);
            getView().getModel().setValue("evaluatorscope", null);
            getView().getModel().setValue("setouterevaluator", "20");
            DecimalEdit decimalEdit = (DecimalEdit)getView().getControl("evaluatornummax");
            decimalEdit.setMustInput(false);
            //隐藏用户是否是主体、匿名设置、评委信息分录、设置评价主体按钮、导出、生成账号、评委范围、设置外部评委、空白行面板
            getView().setVisible(Boolean.FALSE, new String[]{"evalmainbody", "anonymousset", "entryentity", "setevaluatorbody", "export",
                    "generateaccount", "evaluatorscope", "setouterevaluator", "blankflexpanelap"});
            //显示‘特别详情’空白内容面板
            getView().setVisible(Boolean.TRUE, new String[]{"specblankflexpanelap"});
        }
    }

    /**
     * 获取清空已生成数据弹窗的提示信息
     * @return 提示信息
     */
    private String getClearDataMessage() {
        // One message is shared by every switch that would clear generated evaluator rows. The key
        // and project name select the localized text.
        return ResManager.loadKDString("切换后将清空已有评价者数据，是否确定？", "SetAnonEvaluatorPlugin_0", "sihc-soeem-formplugin");
    }

    /**
     * Handles every confirm dialog this plugin opens, keyed by callback id. Yes completes the
     * deferred action; Cancel undoes a field change that the model already holds.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Results other than Yes and Cancel cause no action.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            //确认操作
            if (HRStringUtils.equals("specificevaluator", callBackId)) {
                //是否有特定评委
                DynamicObjectCollection entryEntity = getView().getModel().getEntryEntity("entryentity");
                // Each entry is deleted and synced only when it has rows, so an empty entry causes
                // no parent update. The external entry follows the same rule with its own
                // sub-entry key.
                if (entryEntity != null && entryEntity.size() > 0) {
                    getView().getModel().deleteEntryData("entryentity");
                    //同步删除评估内容评委分录
                    SetAnonEvaluatorHelper.syncDeleteSubEntryToParent(getView(), "evaluatoranonsubentry");
                }
                DynamicObjectCollection outerEntryEntity = getView().getModel().getEntryEntity("outerentryentity");
                if (outerEntryEntity != null && outerEntryEntity.size() > 0) {
                    getView().getModel().deleteEntryData("outerentryentity");
                    //同步删除评估内容外部评委分录
                    SetAnonEvaluatorHelper.syncDeleteSubEntryToParent(getView(), "anonoutsidersubentry");
                }
                // These resets repeat the no-rows branch of setNotHasSpecificEvaluator.
                getView().getModel().setValue("evalmainbody", "20");
                getView().getModel().setValue("anonmode", "20");
                //评价者人数上限设置为非 必填，清空评价者人数上限数据
                getView().getModel().setValue("evaluatornummax", 0);
                getView().getModel().setValue("evaluatorscope", null);
                getView().getModel().setValue("setouterevaluator", "20");
                DecimalEdit decimalEdit = (DecimalEdit)getView().getControl("evaluatornummax");
                decimalEdit.setMustInput(false);
                //隐藏用户是否是主体、匿名设置、评委信息分录、设置评价主体按钮、导出、生成账号、评委范围、设置外部评委、空白行面板
                getView().setVisible(Boolean.FALSE, new String[]{"evalmainbody", "anonymousset", "entryentity", "setevaluatorbody", "export",
                        "generateaccount", "evaluatorscope", "setouterevaluator", "blankflexpanelap"});
                //显示‘特别详情’空白内容面板
                getView().setVisible(Boolean.TRUE, new String[]{"specblankflexpanelap"});

            } else if (HRStringUtils.equals("evalmainbody20", callBackId)) {
                //用户是否是主体
                //清空评价者信息分录
                getView().getModel().deleteEntryData("entryentity");
                //同步删除评估内容评委分录
                SetAnonEvaluatorHelper.syncDeleteSubEntryToParent(getView(), "evaluatoranonsubentry");
                //评价者人数上限设置为必填
                DecimalEdit decimalEdit = (DecimalEdit)getView().getControl("evaluatornummax");
                decimalEdit.setMustInput(true);
                String mode = getView().getModel().getDataEntity().getString("anonmode");
                if (HRStringUtils.equals("20", mode)) {
                    getView().setVisible(Boolean.TRUE, new String[]{"blankflexpanelap"});
                    getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
                } else {
                    getView().setVisible(Boolean.FALSE, new String[]{"blankflexpanelap"});
                    getView().setVisible(Boolean.TRUE, new String[]{"entryentity", "generateaccount"});
                }
                //隐藏参评主体匿名等字段
                getView().setVisible(Boolean.FALSE, new String[]{"evalbodynameanon", "evalbodyweightanon", "participantnumber",
                        "descriptionanon", "setevaluatorbody"});
                //显示评价者人数上限
                getView().setVisible(Boolean.TRUE, new String[]{"evaluatornummax"});
            } else if (HRStringUtils.equals("evalmainbody10", callBackId)) {
                //用户是否是主体
                //清空评价者信息分录
                getView().getModel().deleteEntryData("entryentity");
                //同步删除评估内容评委分录
                SetAnonEvaluatorHelper.syncDeleteSubEntryToParent(getView(), "evaluatoranonsubentry");
                // Rows are deleted without a size check, since this dialog only opens when
                // evaluator rows exist.
                getView().getModel().setValue("evaluatornummax", 0);
                //评价者人数上限设置为非必填，清空数据；隐藏字段
                DecimalEdit decimalEdit = (DecimalEdit)getView().getControl("evaluatornummax");
                decimalEdit.setMustInput(false);
                //显示参评主体匿名等字段，评价者信息分录字段
                getView().setVisible(Boolean.TRUE, new String[]{"evalbodynameanon", "evalbodyweightanon", "participantnumber",
                        "descriptionanon", "setevaluatorbody", "entryentity"});
                //隐藏评价者人数上限、空白行面板、生成账号
                getView().setVisible(Boolean.FALSE, new String[]{"evaluatornummax", "blankflexpanelap", "generateaccount"});
            } else if (HRStringUtils.equals("anonmode", callBackId)) {
                //匿名方式
                //清空评价者信息分录
                getView().getModel().deleteEntryData("entryentity");
                //同步删除评估内容评委分录
                SetAnonEvaluatorHelper.syncDeleteSubEntryToParent(getView(), "evaluatoranonsubentry");
                // The model already holds the mode the user switched to, and the layout is rebuilt
                // exactly as in setAnonModeData's no-rows branch.
                String mode = getView().getModel().getDataEntity().getString("anonmode");
                if (HRStringUtils.equals("10", mode)) {
                    String mainBody = getView().getModel().getDataEntity().getString("evalmainbody");
                    if (HRStringUtils.equals("10", mainBody)) {
                        getView().setVisible(Boolean.TRUE, new String[]{"export", "flexpanelap1", "flexpanelap2",
                            "accountanon", "passwordanon", "entryentity"});
                    } else {
                        getView().setVisible(Boolean.TRUE, new String[]{"generateaccount", "export", "flexpanelap1", "flexpanelap2",
                            "accountanon", "passwordanon", "entryentity"});
                    }
                    getView().setVisible(Boolean.FALSE, new String[]{"blankflexpanelap"});
                } else if (HRStringUtils.equals("20", mode)) {
                    getView().setVisible(Boolean.FALSE, new String[]{"generateaccount", "export", "flexpanelap1", "flexpanelap2",
                        "accountanon", "passwordanon"});
                    String mainBody = getView().getModel().getDataEntity().getString("evalmainbody");
                    if (HRStringUtils.equals("20", mainBody)) {
                        getView().setVisible(Boolean.TRUE, new String[]{"blankflexpanelap"});
                        getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
                    } else {
                        getView().setVisible(Boolean.FALSE, new String[]{"blankflexpanelap"});
                        getView().setVisible(Boolean.TRUE, new String[]{"entryentity"});
                    }
                }
            } else if (HRStringUtils.equals("generateaccount", callBackId)) {
                //生成账号
                SetAnonEvaluatorHelper.generateAccount(getView());
                //同步评估内容评价者子分录
                SetAnonEvaluatorHelper.syncEvaluatorSubEntryToParent(getView());
            } else if (HRStringUtils.equals("setouterevaluator", callBackId)) {
                //是否有设置外部评委
                getView().getModel().deleteEntryData("outerentryentity");
                // The parent's anonoutsidersubentry is cleared to match before the panel is
                // hidden.
                SetAnonEvaluatorHelper.syncDeleteSubEntryToParent(getView(), "anonoutsidersubentry");
                getView().setVisible(Boolean.FALSE, new String[]{"outerevaluatorpanelap"});
            }
        } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            //取消操作，还原切换之前的值
            DynamicObject dataEntity = getView().getModel().getDataEntity(true);
            // Values are restored with set on the data entity instead of setValue, and each
            // restore is synced to the parent explicitly. Each restored value is the opposite of
            // the one that opened the dialog: evalmainbody20 came from a switch to "20", so "10"
            // is written back.
            if (HRStringUtils.equals("specificevaluator", callBackId)) {
                //是否有特定评委
                dataEntity.set("specificevaluator", "10");
                SetAnonEvaluatorHelper.syncAnonEvaluatorToContentEntity(getView(), "specificevaluator");
            } else if (HRStringUtils.equals("evalmainbody20", callBackId)) {
                //用户是否是主体
                dataEntity.set("evalmainbody", "10");
                SetAnonEvaluatorHelper.syncAnonEvaluatorToContentEntity(getView(), "evalmainbody");
            } else if (HRStringUtils.equals("evalmainbody10", callBackId)) {
                //用户是否是主体
                dataEntity.set("evalmainbody", "20");
                SetAnonEvaluatorHelper.syncAnonEvaluatorToContentEntity(getView(), "evalmainbody");
            } else if (HRStringUtils.equals("anonmode", callBackId)) {
                //匿名方式
                String mode = getView().getModel().getDataEntity().getString("anonmode");
                // The mode is flipped: a switch to "20" is undone to "10" and a switch to "10" to
                // "20". Any other value is left as it is but still synced.
                if (HRStringUtils.equals("20", mode)) {
                    dataEntity.set("anonmode", "10");
                } else if (HRStringUtils.equals("10", mode)) {
                    dataEntity.set("anonmode", "20");
                }
                SetAnonEvaluatorHelper.syncAnonEvaluatorToContentEntity(getView(), "anonmode");
            } else if (HRStringUtils.equals("setouterevaluator", callBackId)) {
                //是否设置外部评委
                boolean outerEvaluator = getView().getModel().getDataEntity().getBoolean("setouterevaluator");
                // The flag is read with getBoolean and mapped back: true writes "20", false writes
                // "10".
                if (outerEvaluator) {
                    dataEntity.set("setouterevaluator", "20");
                } else {
                    dataEntity.set("setouterevaluator", "10");
                }
                SetAnonEvaluatorHelper.syncAnonEvaluatorToContentEntity(getView(), "setouterevaluator");
            }
            // One refresh of the whole view shows all the values restored directly on the data
            // entity above.
            getView().updateView();
        }
    }

    /**
     * Runs after an operation has executed. It validates inputs and routes the follow-up by
     * operation key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if (HRStringUtils.equals("generateaccount", operateKey)) {
            //生成账号

            //判断评价者人数上限
            int number = getView().getModel().getDataEntity().getInt("evaluatornummax");
            // A limit of 0, the value the switches above reset it to, stops generation with a tip
            // before any dialog opens. The two digit counts are checked the same way, one at a
            // time.
            if (number == 0) {
                getView().showTipNotification(ResManager.loadKDString("请按要求填写“评价者人数上限”。", "SetAnonEvaluatorPlugin_1", "sihc-soeem-formplugin"));
                return;
            }
            //判断账号生成方式随机数、密码生成方式随机数
            int accountNumber = getView().getModel().getDataEntity().getInt("accountnumdigit");
            int pwdNumber = getView().getModel().getDataEntity().getInt("pwdnumdigit");
            if (accountNumber == 0) {
                getView().showTipNotification(ResManager.loadKDString("请按要求填写账号生成方式的“随机数”。",
                    "SetAnonEvaluatorPlugin_4", "sihc-soeem-formplugin"));
                return;
            }
            if (pwdNumber == 0) {
                getView().showTipNotification(ResManager.loadKDString("请按要求填写密码生成方式的“随机数”。",
                    "SetAnonEvaluatorPlugin_5", "sihc-soeem-formplugin"));
                return;
            }
            //弹窗提示是否按照账号密码生成方式进行数据生成
            String message = ResManager.loadKDString("将按照账号/密码生成方式进行数据生成，是否确定？", "SetAnonEvaluatorPlugin_2", "sihc-soeem-formplugin");
            // The listener reuses the operation key as callback id. The actual generation
            // therefore runs in confirmCallBack's generateaccount branch, which generates accounts
            // and then syncs the evaluator sub-entry to the parent.
            getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
        } else if (HRStringUtils.equals("setevaluatorbody", operateKey)) {
            //设置评价主体
            //判断账号生成方式随机数、密码生成方式随机数
            String mode = getView().getModel().getDataEntity().getString("anonmode");
            // Digit counts are only required in mode "10", where accounts are generated. Any other
            // mode opens the subject form without these checks.
            if (HRStringUtils.equals("10", mode)) {
                int accountNumber = getView().getModel().getDataEntity().getInt("accountnumdigit");
                int pwdNumber = getView().getModel().getDataEntity().getInt("pwdnumdigit");
                if (accountNumber == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请按要求填写账号生成方式的“随机数”。", "SetAnonEvaluatorPlugin_4", "sihc-soeem-formplugin"));
                    return;
                }
                if (pwdNumber == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请按要求填写密码生成方式的“随机数”。", "SetAnonEvaluatorPlugin_5", "sihc-soeem-formplugin"));
                    return;
                }
            }

            //弹出设置评价主体窗口
            showSetEvaluatorBody();
        } else if (HRStringUtils.equals("newentry", operateKey)) {
            //新增外部评委范围分录行，同步一个匿名范围子分录
            SetAnonEvaluatorHelper.synAddOuterEvaluatorEntryToParent(getView());
        } else if (HRStringUtils.equals("deleteentry", operateKey)) {
            //删除外部评委范围分录行，同步删除匿名范围子分录
            SetAnonEvaluatorHelper.syncDeleteEvaluatorEntryToParent(getView());
        }
    }

    /**
     * Receives the rows returned by the modal subject form that showSetEvaluatorBody opens. A null
     * return changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals("setevaluatorbody", actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                //设置评价主体回调
                DynamicObjectCollection entryEntity = (DynamicObjectCollection)returnData;
                String mode = getView().getModel().getDataEntity().getString("anonmode");
                // Mode "10" builds evaluator rows with accounts and "20" without. The sub-entry
                // sync below runs for any mode once data was returned.
                if (HRStringUtils.equals("10", mode)) {
                    SetAnonEvaluatorHelper.setEvaluatorBodyWithAccount(getView(), entryEntity);
                } else if (HRStringUtils.equals("20", mode)) {
                    SetAnonEvaluatorHelper.setEvaluatorBodyWithoutAccount(getView(), entryEntity);
                }
                //同步评估内容评价者子分录
                SetAnonEvaluatorHelper.syncEvaluatorSubEntryToParent(getView());
            }
        }
    }

    /**
     * 显示设置评价主体
     */
    private void showSetEvaluatorBody() {
        // Opens soeem_setevaluatorsubject modally with close callback id setevaluatorbody, the id
        // closedCallBack matches.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_setevaluatorsubject");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "setevaluatorbody");
        parameter.setCloseCallBack(callBack);
        //当前分录中的参与主体作为默认值
        DynamicObjectCollection entryEntity = getView().getModel().getEntryEntity("entryentity");
        if (entryEntity != null && entryEntity.size() > 0) {
            List<DynamicObject> entryList = new ArrayList<>(10);
            List<String> nameList = new ArrayList<>(10);
            // Only the first row for each evalbodynameanon value is kept, so rows named A, A, B
            // are passed on as A and B. They are serialized to JSON as the default subjects of the
            // opened form.
            for (DynamicObject entry : entryEntity) {
                String name = entry.getString("evalbodynameanon");
                if (!nameList.contains(name)) {
                    entryList.add(entry);
                    nameList.add(name);
                }
            }
            if (entryList.size() > 0) {
                parameter.setCustomParam("setevaluatorbody", SerializationUtils.toJsonString(entryList));
            }
        }
        //传递匿名方式
        String mode = getView().getModel().getDataEntity().getString("anonmode");
        // The mode is passed even when no default rows exist, so the opened form always receives
        // it.
        parameter.setCustomParam("anonmode", mode);
        getView().showForm(parameter);
    }


}
