package kd.sihc.soeem.business.domain.msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;

/**
 * <p>测评任务的消息发送</p>
 * 任务启动（BEGIN）时，按各评估内容的评价通知设置（是否通知、消息模板带出的通知方式、主题和正文）通知其内部评价者；
 * 暂停、催办、退回时，评估内容开启了评价通知的任务，用匹配到的消息模板（已审核、用于该操作）通知评价者。
 */
public class EvalMsgSendDomainService {

    private static final HRBaseServiceHelper EVAL_TASK_HELPER = HRBaseServiceHelper.create("bes_evaltask");

    private static final HRBaseServiceHelper MSG_TEMPLATE_HELPER = HRBaseServiceHelper.create("soebs_msgtemplate");

    public void send(List<Long> evalTaskIds, EvalMsgOpEnum msgOp) {
        if (msgOp != EvalMsgOpEnum.BEGIN) {
            return;
        }
        for (DynamicObject content : getNoticeContents(evalTaskIds)) {
            sendMessage(content, getInnerEvaluators(content));
        }
    }

    /**
     * 任务启动（BEGIN）的通知发给新加入的评价者：所给评估内容（开启了评价通知的）按其通知设置通知所给的内部评价者；
     * 外部评价者不是系统用户，消息中心不通知
     */
    public void send(List<Long> evalTaskIds, EvalMsgOpEnum msgOp, Set<Long> realOutsiderIds, Set<Long> realInnerIds,
            Set<Long> contentIds) {
        if (msgOp != EvalMsgOpEnum.BEGIN) {
            return;
        }
        for (DynamicObject content : getNoticeContents(evalTaskIds)) {
            if (contentIds.contains(content.getLong("id"))) {
                List<Long> evaluators = getInnerEvaluators(content);
                evaluators.retainAll(realInnerIds);
                sendMessage(content, evaluators);
            }
        }
    }

    /**
     * 用消息模板通知任务的内部评价者（评估内容开启了评价通知的），没有模板时不发送
     */
    public void send(List<Long> evalTaskIds, Long msgTplId, EvalMsgOpEnum msgOp) {
        Set<Long> evaluators = new LinkedHashSet<>();
        getNoticeContents(evalTaskIds).forEach(content -> evaluators.addAll(getInnerEvaluators(content)));
        sendByTemplate(msgTplId, evaluators);
    }

    /**
     * 用消息模板通知所选的内部评价者（按员工）；外部评价者不是系统用户，消息中心不通知
     */
    public void send(List<Long> evalTaskIds, Long msgTplId, EvalMsgOpEnum msgOp, Set<Long> realOutsiderIds,
            Set<Long> realInnerIds, Set<Long> contentIds) {
        sendByTemplate(msgTplId, realInnerIds);
    }

    /**
     * 任务是否需要发送消息：有评估内容开启了评价通知
     */
    public boolean isNeedSendMsg(List<Long> evalTaskIds, EvalMsgOpEnum msgOp) {
        return !getNoticeContents(evalTaskIds).isEmpty();
    }

    /**
     * 匹配消息模板：已审核、用于该操作（evalmsgop）的消息模板，没有时为空
     */
    public Long mateMsgTemp(EvalMsgOpEnum msgOp) {
        DynamicObject msgTemplate = MSG_TEMPLATE_HELPER.queryOne("id", new QFilter[]{new QFilter("status", "=", "C"),
                new QFilter("evalmsgop", "=", msgOp.name())});
        return msgTemplate == null ? null : msgTemplate.getLong("id");
    }

    /** 任务中开启了评价通知的评估内容 */
    private List<DynamicObject> getNoticeContents(List<Long> evalTaskIds) {
        List<DynamicObject> contents = new ArrayList<>();
        for (DynamicObject evalTask : EVAL_TASK_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", evalTaskIds)})) {
            for (DynamicObject content : evalTask.getDynamicObjectCollection("contententryentity")) {
                if (HRStringUtils.equals("1", content.getString("evalnoticemsg"))) {
                    contents.add(content);
                }
            }
        }
        return contents;
    }

    /** 用消息模板发送消息，没有模板时不发送 */
    private void sendByTemplate(Long msgTplId, Collection<Long> evaluators) {
        DynamicObject msgTemplate = msgTplId == null ? null : MSG_TEMPLATE_HELPER.queryOne(msgTplId);
        if (msgTemplate != null) {
            sendMessage(msgTemplate, evaluators);
        }
    }

    /** 按通知设置（评估内容或消息模板的主题、正文、通知方式）发送消息 */
    private void sendMessage(DynamicObject notice, Collection<Long> evaluators) {
        if (evaluators.isEmpty()) {
            return;
        }
        MessageInfo message = new MessageInfo();
        message.setTitle(notice.getString("emailtheme"));
        message.setContent(HRStringUtils.isNotEmpty(notice.getString("systemplate"))
                ? notice.getString("systemplate") : notice.getString("emailrichtext_tag"));
        message.setNotifyType(notice.getString("sendchannel"));
        message.setUserIds(new ArrayList<>(evaluators));
        MessageCenterServiceHelper.sendMessage(message);
    }

    /** 评估内容的内部评价者（去重） */
    private List<Long> getInnerEvaluators(DynamicObject content) {
        Set<Long> evaluators = new LinkedHashSet<>();
        for (DynamicObject relation : content.getDynamicObjectCollection("evaluatorrealsubentry")) {
            for (DynamicObject evaluator : relation.getDynamicObjectCollection("inevaluator")) {
                evaluators.add(evaluator.getLong("fbasedataid_id"));
            }
        }
        return new ArrayList<>(evaluators);
    }
}
