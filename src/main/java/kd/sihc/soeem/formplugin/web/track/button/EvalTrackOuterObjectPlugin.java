/*
 * Edits the list of outside evaluation objects in a dialog and hands the result back to the parent
 * form. On open, beforeBindData copies the parent's personentryentity rows whose datasources is
 * "2" into the local entryentity. When btnok runs, beforeDoOperation first checks phone numbers
 * and emails and cancels the operation if it finds any problem. afterDoOperation then returns one
 * string map per row that has a telephone to the parent view.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetObHelper;
import kd.sihc.soeem.common.constants.task.EvalObjectSetConstants;

/**
 * 手动添加外部考核对象插件
 *
 */
public class EvalTrackOuterObjectPlugin extends HRDynamicFormBasePlugin implements EvalObjectSetConstants {
    private static final Log LOG = LogFactory.getLog(EvalTrackOuterObjectPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Reads the parent view's model, so this form must be opened from a parent that has a
        // personentryentity entry.
        DynamicObjectCollection personentryentity = this.getView().getParentView().getModel().getEntryEntity("personentryentity");
        if (!personentryentity.isEmpty()) {
            List<DynamicObject> outerObject = personentryentity.stream().filter(dynamicObject -> dynamicObject.getString("datasources").equals("2")).collect(Collectors.toList());
            if (!outerObject.isEmpty()) {
                // Clears the rows first, then creates exactly one row per outside object, so line
                // indices 0..n-1 line up with outerObject.
                this.getModel().deleteEntryData("entryentity");
                this.getModel().batchCreateNewEntryRow("entryentity", outerObject.size());
                int line = 0;
                for (DynamicObject outer : outerObject) {
                    this.getModel().setValue("name", outer.get("name"), line);
                    this.getModel().setValue("telephone", outer.get("telephone"), line);
                    this.getModel().setValue("email", outer.get("email"), line);
                    this.getModel().setValue("company", outer.get("company"), line);
                    this.getModel().setValue("adminorg", outer.get("adminorg"), line);
                    this.getModel().setValue("position", outer.get("position"), line);
                    this.getModel().setValue("stdposition", outer.get("stdposition"), line);
                    this.getModel().setValue("job", outer.get("job"), line);
                    // Carries over the existing id so afterDoOperation returns it unchanged
                    // instead of generating a new one.
                    this.getModel().setValue("id", outer.get("id"), line);
                    line++;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The entry rows are read up front, but they are used only when the operation is btnok.
        DynamicObjectCollection outerObject = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<Map<String, String>> returnList = new ArrayList<>(10);
        if (operateKey.equals("btnok")) {
            for (DynamicObject outer : outerObject) {
                Map<String, String> returnMap = new HashMap<>(16);
                // Rows with an empty telephone are left out of the returned list.
                if (HRStringUtils.isNotEmpty(outer.getString("telephone"))) {
                    returnMap.put("name", outer.getString("name"));
                    returnMap.put("telephone", outer.getString("telephone"));
                    returnMap.put("email", outer.getString("email"));
                    returnMap.put("company", outer.getString("company"));
                    returnMap.put("adminorg", outer.getString("adminorg"));
                    returnMap.put("position", outer.getString("position"));
                    returnMap.put("stdposition", outer.getString("stdposition"));
                    returnMap.put("job", outer.getString("job"));
                    // Rows whose id is "0" or empty get a fresh id from ID.genLongId; rows copied
                    // from the parent keep theirs.
                    if (HRObjectUtils.equals("0", outer.getString("id")) || HRStringUtils.isEmpty(outer.getString("id"))) {
                        long id = ID.genLongId();
                        returnMap.put("id", String.valueOf(id));
                    } else {
                        returnMap.put("id", outer.getString("id"));
                    }
                    returnList.add(returnMap);
                }
            }
            // The parent receives a List of Map<String, String>, with every value, including id,
            // as a string.
            this.getView().returnDataToParent(returnList);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        if (operateKey.equals("btnok")) {
            final DynamicObjectCollection outPersonDoc = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            final HashSet<Object> outPer = new HashSet<>(10);
            final HashSet<Object> outPerEmail = new HashSet<>(10);
            final StringJoiner stringJoiner = new StringJoiner("\r\n");
            for (DynamicObject outPerson : outPersonDoc) {
                final String telephone = outPerson.getString("telephone");
                // A phone number is checked against internal persons and against earlier rows. The
                // first occurrence is accepted, and each later repeat adds a message; for example,
                // the same number in three rows adds two messages.
                if (!telephone.isEmpty()) {
                    final boolean result = EvalTaskSetObHelper.existInnerPerson(telephone);
                    if (result) {
                        final String message = ResManager.loadKDString("手机号%s在内部人员系统中已存在。", "EvalOuterObjectPlugin_0", "sihc-soeem-formplugin", telephone);
                        stringJoiner.add(message);
                    }
                    // Set.add returns false when the number was already added by an earlier row,
                    // which marks a duplicate.
                    final boolean add = outPer.add(telephone);
                    if (!add) {
                        final String message = ResManager.loadKDString("手机号%s在外部人员中已存在。", "EvalOuterObjectPlugin_1", "sihc-soeem-formplugin", telephone);
                        stringJoiner.add(message);
                    }
                }
                final String email = outPerson.getString("email");
                // Emails are only checked for duplicates within this list, not against internal
                // persons.
                if (!email.isEmpty() ) {
                    final boolean emailAdd = outPerEmail.add(email);
                    if (!emailAdd) {
                        final String message = ResManager.loadKDString("邮箱%s在外部人员中已存在。", "EvalOuterObjectPlugin_3", "sihc-soeem-formplugin", email);
                        stringJoiner.add(message);
                    }
                }
            }
            // Messages are joined with CRLF. Exactly one message is shown as a tip, while several
            // are shown in a message box titled 操作失败; either way the btnok operation is cancelled.
            if (!stringJoiner.toString().isEmpty()) {
                if (stringJoiner.toString().split("\r\n").length == 1) {
                    this.getView().showTipNotification(stringJoiner.toString());
                    args.setCancel(true);
                } else {
                    this.getView().showMessage(ResManager.loadKDString("操作失败", "EvalOuterObjectPlugin_4", "sihc-soeem-formplugin", new Object[0]), stringJoiner.toString(), MessageTypes.Default);
                    args.setCancel(true);
                }
            }
        }
    }
}
