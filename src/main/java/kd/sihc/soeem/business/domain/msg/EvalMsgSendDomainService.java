/*
 * Sends evaluation task notifications through the message center. Content rows are loaded from the
 * given tasks, and the notice settings (title, body, channels) come either from a content row with
 * evalnoticemsg "1" or from a message template. Internal evaluators are employee ids, turned into
 * system users through their evaluator tracking rows in the same tasks. External evaluators are
 * content realoutsidersubentry rows, reached by email or SMS from their own address fields. The
 * two content-driven send overloads act only on BEGIN. The two template-driven overloads send
 * whenever the template id resolves to a template.
 */
package kd.sihc.soeem.business.domain.msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;

/**
 * <p>测评任务的消息发送</p>
 * 任务启动（BEGIN）时，按各评估内容的评价通知设置（是否通知、消息模板带出的通知方式、主题和正文）通知其评价者；
 * 暂停、催办、退回时，评估内容开启了评价通知的任务，用匹配到的消息模板（已审核、用于该操作）通知评价者。
 * 内部评价者（员工）以其在任务中的评价者跟踪行所记的系统用户（user）接收；外部评价者不是系统用户，按通知方式以其邮箱（0 邮件）、
 * 手机（1 短信）接收。
 */
public class EvalMsgSendDomainService {

    private static final HRBaseServiceHelper EVAL_TASK_HELPER = HRBaseServiceHelper.create("bes_evaltask");

    private static final HRBaseServiceHelper MSG_TEMPLATE_HELPER = HRBaseServiceHelper.create("soebs_msgtemplate");

    private static final HRBaseServiceHelper TRACK_EVALUATOR_HELPER = HRBaseServiceHelper.create("bes_trackevaluatorreal");

    /**
     * For each notice-enabled content, its own internal evaluators are notified first and then its
     * external evaluators. The user lookup spans all the given tasks.
     */
    public void send(List<Long> evalTaskIds, EvalMsgOpEnum msgOp) {
        if (msgOp != EvalMsgOpEnum.BEGIN) {
            return;
        }
        for (DynamicObject content : getNoticeContents(evalTaskIds)) {
            sendMessage(content, evalTaskIds, getInnerEvaluators(content));
            sendToOutsiders(content, getOutsiders(Collections.singletonList(content)));
        }
    }

    /**
     * 任务启动（BEGIN）的通知发给新加入的评价者：所给评估内容（开启了评价通知的）按其通知设置通知所给的内部评价者，
     * 评估内容的外部评价者（realoutsidersubentry 行ID）中所给的按其通知方式通知
     */
    public void send(List<Long> evalTaskIds, EvalMsgOpEnum msgOp, Set<Long> realOutsiderIds, Set<Long> realInnerIds,
            Set<Long> contentIds) {
        if (msgOp != EvalMsgOpEnum.BEGIN) {
            return;
        }
        for (DynamicObject content : getNoticeContents(evalTaskIds)) {
            // contentIds limits only the internal notice. External evaluators of every
            // notice-enabled content are still filtered by realOutsiderIds alone.
            if (contentIds.contains(content.getLong("id"))) {
                List<Long> evaluators = getInnerEvaluators(content);
                // retainAll keeps the evaluators in their original order and drops those not newly
                // added.
                evaluators.retainAll(realInnerIds);
                sendMessage(content, evalTaskIds, evaluators);
            }
            sendToOutsiders(content, getOutsiders(Collections.singletonList(content), realOutsiderIds));
        }
    }

    /**
     * 用消息模板通知任务的内部评价者与外部评价者（评估内容开启了评价通知的），没有模板时不发送
     */
    public void send(List<Long> evalTaskIds, Long msgTplId, EvalMsgOpEnum msgOp) {
        // Merges the internal evaluators of all notice-enabled contents, dropping duplicates and
        // keeping the first-seen order, so each user is messaged once.
        Set<Long> evaluators = new LinkedHashSet<>();
        List<DynamicObject> contents = getNoticeContents(evalTaskIds);
        contents.forEach(content -> evaluators.addAll(getInnerEvaluators(content)));
        sendByTemplate(msgTplId, evalTaskIds, evaluators, getOutsiders(contents));
    }

    /**
     * 用消息模板通知所选的内部评价者（按员工）与外部评价者（评估内容的 realoutsidersubentry 行ID）
     */
    public void send(List<Long> evalTaskIds, Long msgTplId, EvalMsgOpEnum msgOp, Set<Long> realOutsiderIds,
            Set<Long> realInnerIds, Set<Long> contentIds) {
        // External evaluators are drawn from every content of the tasks, whether or not its notice
        // is enabled. Internal evaluators are exactly realInnerIds.
        sendByTemplate(msgTplId, evalTaskIds, realInnerIds, getOutsiders(getContents(evalTaskIds), realOutsiderIds));
    }

    /**
     * 任务是否需要发送消息：催办、退回本为通知评价者，有匹配的消息模板即需发送；其他操作在有评估内容开启了评价通知时
     */
    public boolean isNeedSendMsg(List<Long> evalTaskIds, EvalMsgOpEnum msgOp) {
        // For urging and return, only the existence of a matching template decides. For any other
        // operation, it is enough that one content of the tasks has notice enabled.
        if (msgOp == EvalMsgOpEnum.URGING || msgOp == EvalMsgOpEnum.RETURN) {
            return mateMsgTemp(msgOp) != null;
        }
        return !getNoticeContents(evalTaskIds).isEmpty();
    }

    /**
     * 匹配消息模板：已审核、用于该操作（evalmsgop）的消息模板，没有时为空
     */
    public Long mateMsgTemp(EvalMsgOpEnum msgOp) {
        // Matches templates with status "C" whose evalmsgop equals the enum constant's name.
        DynamicObject msgTemplate = MSG_TEMPLATE_HELPER.queryOne("id", new QFilter[]{new QFilter("status", "=", "C"),
                new QFilter("evalmsgop", "=", msgOp.name())});
        return msgTemplate == null ? null : msgTemplate.getLong("id");
    }

    /** 任务中开启了评价通知的评估内容 */
    private List<DynamicObject> getNoticeContents(List<Long> evalTaskIds) {
        return getContents(evalTaskIds).stream()
                .filter(content -> HRStringUtils.equals("1", content.getString("evalnoticemsg"))).collect(Collectors.toList());
    }

    /** 任务的评估内容 */
    private List<DynamicObject> getContents(List<Long> evalTaskIds) {
        List<DynamicObject> contents = new ArrayList<>();
        // Loads whole task objects so that their content entries, with the evaluator and outsider
        // subentries, are available.
        for (DynamicObject evalTask : EVAL_TASK_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", evalTaskIds)})) {
            contents.addAll(evalTask.getDynamicObjectCollection("contententryentity"));
        }
        return contents;
    }

    /** 用消息模板通知内部评价者与外部评价者，没有模板时不发送 */
    private void sendByTemplate(Long msgTplId, List<Long> evalTaskIds, Collection<Long> evaluators,
            List<DynamicObject> outsiders) {
        // A null id or an unknown template sends nothing to anyone.
        DynamicObject msgTemplate = msgTplId == null ? null : MSG_TEMPLATE_HELPER.queryOne(msgTplId);
        if (msgTemplate != null) {
            sendMessage(msgTemplate, evalTaskIds, evaluators);
            sendToOutsiders(msgTemplate, outsiders);
        }
    }

    /** 按通知设置（评估内容或消息模板的主题、正文、通知方式）通知任务的内部评价者（员工）的系统用户 */
    private void sendMessage(DynamicObject notice, List<Long> evalTaskIds, Collection<Long> evaluators) {
        List<Long> userIds = getUserIds(evalTaskIds, evaluators);
        // No resolvable users means no message is sent.
        if (userIds.isEmpty()) {
            return;
        }
        // The notify type is the sendchannel text as stored. The body prefers systemplate and
        // falls back as newMessage describes.
        MessageInfo message = newMessage(notice, notice.getString("sendchannel"), "systemplate");
        message.setUserIds(userIds);
        MessageCenterServiceHelper.sendMessage(message);
    }

    /** 按通知设置的邮件（0）、短信（1）方式通知外部评价者：邮件发到其邮箱，短信发到其手机，各用其方式的正文 */
    private void sendToOutsiders(DynamicObject notice, List<DynamicObject> outsiders) {
        // sendchannel is a comma-separated list of codes. A null value splits to a single empty
        // string, which matches no way, so outsiders then get nothing. For example, "0,1" sends
        // both an email and an SMS.
        List<String> channels = Arrays.asList(nullToEmpty(notice.getString("sendchannel")).split(","));
        // Each row holds a channel code, the outsider field with the address, and the notice field
        // with the preferred body.
        String[][] ways = {{"0", "evaloroutemail", "emailrichtext_tag"}, {"1", "evalorouttel", "smstemplate"}};
        for (String[] way : ways) {
            // Outsiders without an address for this way are left out. One message goes to all
            // remaining addresses.
            List<String> receivers = outsiders.stream().filter(outsider -> channels.contains(way[0]))
                    .map(outsider -> outsider.getString(way[1])).filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
            if (!receivers.isEmpty()) {
                MessageInfo message = newMessage(notice, way[0], way[2]);
                message.setReceivers(receivers);
                MessageCenterServiceHelper.sendMessage(message);
            }
        }
    }

    /** 消息：标题取邮件主题（无则取模板名称），正文先取其通知方式的正文，没有则依次取系统消息、邮件、短信的正文 */
    private static MessageInfo newMessage(DynamicObject notice, String channels, String text) {
        MessageInfo message = new MessageInfo();
        // The title falls back to the name when emailtheme is empty.
        message.setTitle(HRStringUtils.isNotEmpty(notice.getString("emailtheme")) ? notice.getString("emailtheme")
                : notice.getString("name"));
        // The body is the first non-empty value among the preferred field, systemplate,
        // emailrichtext_tag and smstemplate, or null if all are empty. For example, an empty
        // smstemplate on the SMS way falls back to systemplate.
        message.setContent(Stream.of(text, "systemplate", "emailrichtext_tag", "smstemplate").map(notice::getString)
                .filter(HRStringUtils::isNotEmpty).findFirst().orElse(null));
        message.setNotifyType(channels);
        return message;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /** 员工在任务中的系统用户（其评价者跟踪行的 user，参与列表亦按它），按员工的顺序，没有用户的不计 */
    private static List<Long> getUserIds(List<Long> evalTaskIds, Collection<Long> employeeIds) {
        Map<Long, Long> users = new HashMap<>(16);
        QFilter[] filters = {new QFilter("evaltask.id", "in", evalTaskIds),
                new QFilter("evalinternalper.id", "in", employeeIds)};
        for (DynamicObject trackRow : TRACK_EVALUATOR_HELPER.query("evalinternalper,user", filters)) {
            // If an employee has tracking rows in several tasks, the last row read decides their
            // user.
            users.put(trackRow.getLong("evalinternalper.id"), trackRow.getLong("user.id"));
        }
        // Keeps the order of the employee ids, drops employees without a user (null or 0), and
        // removes repeats when two employees map to the same user.
        return employeeIds.stream().map(users::get).filter(userId -> userId != null && userId != 0L).distinct()
                .collect(Collectors.toList());
    }

    /** 评估内容中所给ID的外部评价者（realoutsidersubentry 行） */
    private static List<DynamicObject> getOutsiders(List<DynamicObject> contents, Set<Long> outsiderIds) {
        return getOutsiders(contents).stream().filter(outsider -> outsiderIds.contains(outsider.getLong("id")))
                .collect(Collectors.toList());
    }

    /** 评估内容的外部评价者（realoutsidersubentry 行） */
    private static List<DynamicObject> getOutsiders(List<DynamicObject> contents) {
        // Flattens the outsider rows of all the given contents, in content order.
        return contents.stream().flatMap(content -> content.getDynamicObjectCollection("realoutsidersubentry").stream())
                .collect(Collectors.toList());
    }

    /** 评估内容的内部评价者（去重） */
    private List<Long> getInnerEvaluators(DynamicObject content) {
        // Collects the base-data ids of each relation's multi-select evaluator field, without
        // duplicates, in first-seen order.
        Set<Long> evaluators = new LinkedHashSet<>();
        for (DynamicObject relation : content.getDynamicObjectCollection("evaluatorrealsubentry")) {
            for (DynamicObject evaluator : relation.getDynamicObjectCollection("inevaluator")) {
                evaluators.add(evaluator.getLong("fbasedataid_id"));
            }
        }
        return new ArrayList<>(evaluators);
    }
}
