package kd.sihc.soeem.business.domain.msg;

import java.util.ArrayList;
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
 * 其他操作的消息，评估内容上没有设置，不发送。
 */
public class EvalMsgSendDomainService {

    private static final HRBaseServiceHelper EVAL_TASK_HELPER = HRBaseServiceHelper.create("bes_evaltask");

    public void send(List<Long> evalTaskIds, EvalMsgOpEnum msgOp) {
        if (msgOp != EvalMsgOpEnum.BEGIN) {
            return;
        }
        for (DynamicObject evalTask : EVAL_TASK_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", evalTaskIds)})) {
            for (DynamicObject content : evalTask.getDynamicObjectCollection("contententryentity")) {
                if (!HRStringUtils.equals("1", content.getString("evalnoticemsg"))) {
                    continue;
                }
                List<Long> evaluators = getInnerEvaluators(content);
                if (evaluators.isEmpty()) {
                    continue;
                }
                MessageInfo message = new MessageInfo();
                message.setTitle(content.getString("emailtheme"));
                message.setContent(HRStringUtils.isNotEmpty(content.getString("systemplate"))
                        ? content.getString("systemplate") : content.getString("emailrichtext_tag"));
                message.setNotifyType(content.getString("sendchannel"));
                message.setUserIds(evaluators);
                MessageCenterServiceHelper.sendMessage(message);
            }
        }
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
