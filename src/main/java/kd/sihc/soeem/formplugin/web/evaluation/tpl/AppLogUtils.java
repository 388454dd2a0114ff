/*
 * A static helper that writes one application log entry per call, filling in the current user and
 * the time so callers pass only the form, operation, result text and app.
 */
package kd.sihc.soeem.formplugin.web.evaluation.tpl;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 应用操作日志：记录当前用户在表单上的操作及其结果
 */
public class AppLogUtils {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private AppLogUtils() {
    }

    /**
     * 记录一条操作日志
     *
     * @param formId        表单编码
     * @param opName        操作名称
     * @param opDescription 操作结果描述
     * @param appId         应用
     */
    public static void record(String formId, String opName, String opDescription, String appId) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(formId);
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        // The time recorded is when record runs, not when the logged operation started.
        logInfo.setOpTime(new Date());
        LogServiceHelper.addLog(logInfo);
    }
}
