/*
 * Runs the PC online evaluation page. When the form is created, the login parameters are checked
 * unless an "imitate" parameter is present. The evaluation task and its content are then loaded,
 * the evaluator is checked against the content's evaluator lists, and either an object entry
 * (person or organisation) or an indicator entry is filled, depending on the object type and the
 * response mode. The chosen entry key is kept in the page cache under "subentry"; afterBindData,
 * the previous/next operations and the score display on row clicks all read it back. Each row
 * click reloads the task and content, caches or saves the data of the child pages listed under
 * "subpages", works out a status letter and opens the matching scoring child page. Closing clears
 * the changed flag on "curnum" and switches off the data-change check.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.online;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.login.LoginBizParamDomainService;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.business.formservice.EvalOnlineButtonFormService;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 评估任务在线评估 (PC) 联动交互
 */
public class EvalOnlineViewPlugin extends AbstractFormPlugin implements RowClickEventListener, EvalPreviewConstants {

    /** 领域服务*/
    private static final EvalViewDomainServiceImpl EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();
    /**
     * Per-instance form service that fills entries, status labels and totals and opens the child
     * scoring pages for a clicked row.
     */
    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();
    /**
     * Per-instance service that supplies the login parameters, the submitted statuses, the
     * historical results and the caching or saving of child-page data.
     */
    private final EvalOnlineMobFormService EVAL_ONLINE_FORM_SERVICE = new EvalOnlineMobFormService();


    /**
     * The caption is replaced only when the form is opened from the parent form "wf_msg_center".
     * It takes the name of the "soeem_trackevaluatorrea" record matching the business parameter's
     * task, content and evaluator. Other callers, or a lookup that finds no record, keep the
     * default caption.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        //消息中心form设置名称
        if (HRStringUtils.equals(formShowParameter.getParentFormId(), "wf_msg_center")) {
            Object bizCustomParamId = formShowParameter.getCustomParam("bizCustomParam");
            // The custom parameter "bizCustomParam" carries the id of a business parameter record.
            // Its "evaltaskid", "evalcontentid" and "evaluatorid" values feed the three filters
            // below, and all three filters must match.
            DynamicObject bizCustom = LoginBizParamDomainService.getInstance().queryOne(bizCustomParamId);
            HRBaseServiceHelper trackService = new HRBaseServiceHelper("soeem_trackevaluatorrea");
            DynamicObject track = trackService.queryOne("name",
                    new QFilter[]{
                            new QFilter("evaltask", "=", bizCustom.getLong("evaltaskid")),
                            new QFilter("taskcontentid", "=", bizCustom.getLong("evalcontentid")),
                            new QFilter("evalinternalper.id", "=", bizCustom.getLong("evaluatorid"))});
            if (track != null) {
                formShowParameter.setCaption(track.getString("name"));
            }
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // All three entries report row clicks to this plugin. entryRowClick tells indicator rows
        // apart by the source control key "indinfoentity"; any other source is handled as a person
        // or organisation row.
        EntryGrid perEntryGrid = this.getView().getControl("perinfoentity");
        perEntryGrid.addRowClickListener(this);
        EntryGrid orgEntryGrid = this.getView().getControl("orginfoentity");
        orgEntryGrid.addRowClickListener(this);
        EntryGrid indEntryGrid = this.getView().getControl("indinfoentity");
        indEntryGrid.addRowClickListener(this);
    }

    /**
     * Builds the page in order: validation, task and content lookup, evaluator membership check,
     * caching of the object list, then filling of one entry chosen by object type and response
     * mode. Any early return leaves "subentry" uncached, so afterBindData selects nothing.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // 解析参数
        Object imitate = this.getView().getFormShowParameter().getCustomParam("imitate");
        // Without "imitate", the login checks run and a failure hides the content layout, leaving
        // the error page that showErrorMsgFun opened. With "imitate", validation is skipped
        // entirely, and further down saved totals are not loaded into the entries.
        if (imitate == null) {
            boolean result = this.verifyParameter();
            if (!result) {
                // 校验失败布局
                this.getView().setVisible(Boolean.FALSE, new String[]{"contentflex"});
                return;
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{"errorflex"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"errorflex"});
        }
        // The login parameters give the task id, the content id and the evaluator id used by every
        // lookup in this method.
        LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(this.getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = loginParam.getEvalContentId();
        // 查询评估任务
        DynamicObject evalTask = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskById(evalTaskId, evalContentId);
        // A missing task stops here with no content name, task info or entry rows set.
        if (evalTask == null) {
            return;
        }
        // 查询评估内容名称
        String contentName = evalTask.getString("contentname");
        this.getModel().setValue("content", contentName);
        // 设置评估任务信息
        EVAL_VIEW_FORM_SERVICE.setEvalTaskInfo(this.getView(), evalTask);
        // 查询评估内容
        DynamicObject evalContent = EVAL_VIEW_DOMAIN_SERVICE.getEvalContentById(evalTaskId, evalContentId);
        if (evalContent == null) {
            return;
        }
        // 校验特定评估人有权限，其他评估人无权限
        long evaluatorId = loginParam.getEvaluatorId();
        String haveEvaluator = evalContent.getString("specificevaluator");
        // The membership check runs only when the content's "specificevaluator" is "10" and the
        // evaluator id is non-zero. With any other value, or an evaluator id of 0, every evaluator
        // proceeds to the entries.
        if (HRStringUtils.equals(haveEvaluator, "10") && evaluatorId != 0L) {
            // Three id lists are built. Internal ids come from each relation row's "inevaluator"
            // multi-value field via "fbasedataid_id". External ids come from splitting
            // "outevaluator_tag" on commas, without trimming. Anonymous ids are the row ids of
            // "evaluatoranonsubentry".
            DynamicObjectCollection evalRelationCol = evalContent.getDynamicObjectCollection("evaluatorrealsubentry");
            // 内部评估关系
            List<Long> inEvaluatorIdList = evalRelationCol.stream().map(dy -> dy.getDynamicObjectCollection("inevaluator")).flatMap(Collection::stream).map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
            // 外部评估关系
            List<String> outEvaluatorIdList = evalRelationCol.stream().map(dy -> dy.getString("outevaluator_tag")).map(tagInfo -> Lists.newArrayList(tagInfo.split(","))).flatMap(Collection::stream).collect(Collectors.toList());
            // 匿名评估人
            List<Long> anonyEvaluatorIdList = evalContent.getDynamicObjectCollection("evaluatoranonsubentry").stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            // The evaluator passes if found in any one list. External tags are strings, so the id
            // is compared as its decimal text: evaluator 1001 matches a tag value "998,1001" but
            // not "998, 1001", because the split keeps the leading space.
            if (!inEvaluatorIdList.contains(evaluatorId) && !outEvaluatorIdList.contains(String.valueOf(evaluatorId)) && !anonyEvaluatorIdList.contains(evaluatorId)) {
                // Failure routes the message through showErrorMsgFun, which shows the error page
                // in place of the content, and no entry is filled.
                this.showErrorMsgFun().accept(this.getView(), ResManager.loadKDString("抱歉，没有找到您的评价任务。", "EvaLonLineMobEditPlugin_3", "sihc-soeem-formplugin"));
                return;
            }
        }
        //评估对象类型编码
        String evalObjType = evalTask.getString("evaledobjtype");
        //评估显示已提交评估对象的状态信息
        Map<Long, String> evalSubStatusMap = EVAL_ONLINE_FORM_SERVICE.getEvalSubStatusMap(this.getView(), evalTaskId, evalContentId, evalObjType, loginParam);
        List<DynamicObject> evalObjList;
        // The evaluator type cached under "cache_evaluatorenum" chooses the lookup. "1" passes
        // null to the domain service. Any other value, including a missing one, passes the
        // submitted-status map.
        String evaluateType = this.getView().getPageCache().get("cache_evaluatorenum");
        if ("1".equals(evaluateType)) {
            // 非匿名评估
            evalObjList = EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(evalContent, null);
        } else {
            // 匿名评估
            evalObjList = EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(evalContent, evalSubStatusMap);
        }
        // Maps each object id to a two-item list of name and number. Type "20" reads
        // "orgname"/"orgnumber" and every other type reads "pername"/"pernumber". The map is
        // serialized to Base64 under "cache_evalobj".
        Map<Long, List<String>> evalObjListMap = new HashMap(16);
        // With no evaluation objects, no entry is filled and "subentry" stays unset, so the
        // first-row selection and the previous/next moves do nothing.
        if (evalObjList != null && evalObjList.size() > 0) {
            for (DynamicObject dynamicObject : evalObjList) {
                long evalObjId = dynamicObject.getLong("id");
                String objName;
                String objNumber;
                if (HRStringUtils.equals(evalObjType, "20")) {
                    objName = dynamicObject.getString("orgname");
                    objNumber = dynamicObject.getString("orgnumber");
                } else {
                    objName = dynamicObject.getString("pername");
                    objNumber = dynamicObject.getString("pernumber");
                }
                List<String> evalObjInfoStrList = new ArrayList<>(10);
                evalObjInfoStrList.add(objName);
                evalObjInfoStrList.add(objNumber);
                evalObjListMap.put(evalObjId, evalObjInfoStrList);
            }
            String evalObjStr = SerializationUtils.serializeToBase64(evalObjListMap);
            this.getView().getPageCache().put("cache_evalobj", evalObjStr);
            //查询评估指标分组信息
            List<Pair<String, List<DynamicObject>>> indList = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(evalContent);
            //分步取值配置
            Map<Boolean, List<String>> discMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalDiscByContent(evalContent);
            //评估任务的响应模式 soeem_evaltask.responsemode 1 对象响应, 2 指标响应
            String responseMode = evalTask.getString("responsemode");
            // 隐藏掉指标情况
            this.getView().setVisible(false, new String[]{"indstatusflex"});
            //分数精度
            int scoreAccuracy = evalContent.getInt("scoreaccuracy");
            // Type "10" is persons and "20" is organisations; any other type leaves the entries
            // empty. Response mode "1" fills the object entry with one row per object, and any
            // other mode fills the indicator entry. The letters passed to setInfoEntityCommon mark
            // the combination: A person/object, B person/indicator, C organisation/object, D
            // organisation/indicator.
            switch (evalObjType) {
                case "10":
                    if (HRStringUtils.equals(responseMode, "1")) {
                        this.getView().getPageCache().put("subentry", "perinfoentity");
                        //计算总分是否显示
                        boolean isTotalShow = EVAL_VIEW_FORM_SERVICE.isPerTotalShow(responseMode, evalContent.getString("indicatorevaltype"));
                        // The row count given here is the number of evaluation objects. In the
                        // indicator branches it is the value returned by setIndInfoEntity.
                        EVAL_VIEW_FORM_SERVICE.setInfoEntityCommon(this.getView(), "A", evalObjList.size());
                        EVAL_VIEW_FORM_SERVICE.setPerInfoEntity(this.getView(), "perinfoentity", evalObjList, discMap, evalSubStatusMap, isTotalShow);
                        // When the total column is shown, each row first gets a default total
                        // formatted by the score accuracy. Outside imitate mode, the saved totals
                        // from getPerTotal then overwrite those defaults.
                        if (isTotalShow) {
                            EVAL_VIEW_FORM_SERVICE.setDefaultTotalByScoreAccuracy(this.getView(), "perinfoentity", scoreAccuracy);
                            if(imitate == null){
                                Map<Long, String> perTotal = EVAL_VIEW_FORM_SERVICE.getPerTotal(this.getView(), evalTaskId, evalContentId, evalObjType, scoreAccuracy);
                                EVAL_VIEW_FORM_SERVICE.setAllPerTotal(this.getView(), "perinfoentity", perTotal);
                            }
                        }
                    } else {
                        this.getView().getPageCache().put("subentry", "indinfoentity");
                        //根据指标分组设置指标分录
                        int IndEntityIndex = EVAL_VIEW_FORM_SERVICE.setIndInfoEntity(this.getView(), indList);
                        EVAL_VIEW_FORM_SERVICE.setInfoEntityCommon(this.getView(), "B", IndEntityIndex);
                        // In indicator mode the header label "con" shows one combined status,
                        // computed by getMulStatus from all submitted statuses. With no
                        // submissions the label is set to an empty string.
                        if (evalSubStatusMap != null && evalSubStatusMap.size() > 0) {
                            // 单据头显示批量评估
                            EVAL_VIEW_FORM_SERVICE.setInfoStatus(this.getView(), "con", EVAL_VIEW_FORM_SERVICE.getMulStatus(evalSubStatusMap));
                        } else {
                            EVAL_VIEW_FORM_SERVICE.setInfoStatus(this.getView(), "con", "");
                        }
                    }
                    break;
                case "20":
                    if (HRStringUtils.equals(responseMode, "1")) {
                        this.getView().getPageCache().put("subentry", "orginfoentity");
                        EVAL_VIEW_FORM_SERVICE.setInfoEntityCommon(this.getView(), "C", evalObjList.size());
                        //计算总分是否显示
                        boolean isTotalShow = EVAL_VIEW_FORM_SERVICE.isPerTotalShow(responseMode, evalContent.getString("indicatorevaltype"));
                        EVAL_VIEW_FORM_SERVICE.setOrgInfoEntity(this.getView(), "orginfoentity", evalObjList, discMap, evalSubStatusMap, isTotalShow);
                        if (isTotalShow) {
                            EVAL_VIEW_FORM_SERVICE.setDefaultTotalByScoreAccuracy(this.getView(), "orginfoentity", scoreAccuracy);
                            if(imitate == null){
                                Map<Long, String> perTotal = EVAL_VIEW_FORM_SERVICE.getPerTotal(this.getView(), evalTaskId, evalContentId, evalObjType, scoreAccuracy);
                                EVAL_VIEW_FORM_SERVICE.setAllPerTotal(this.getView(), "orginfoentity", perTotal);
                            }
                        }
                    } else {
                        this.getView().getPageCache().put("subentry", "indinfoentity");
                        //根据指标分组设置指标分录
                        int IndEntityIndex = EVAL_VIEW_FORM_SERVICE.setIndInfoEntity(this.getView(), indList);
                        EVAL_VIEW_FORM_SERVICE.setInfoEntityCommon(this.getView(), "D", IndEntityIndex);
                        // Same header rule as the person branch: a combined status when
                        // submissions exist, otherwise an empty label.
                        if (evalSubStatusMap != null && evalSubStatusMap.size() > 0) {
                            // 单据头显示批量评估
                            EVAL_VIEW_FORM_SERVICE.setInfoStatus(this.getView(), "con", EVAL_VIEW_FORM_SERVICE.getMulStatus(evalSubStatusMap));
                        } else {
                            EVAL_VIEW_FORM_SERVICE.setInfoStatus(this.getView(), "con", "");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Selects the first row of whichever entry afterCreateNewData cached under "subentry". Nothing
     * is selected when that step returned early or found no objects.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        // 默认分录首行选中
        if (this.getView().getPageCache().get("subentry") != null) {
            // The cache only ever holds "perinfoentity", "orginfoentity" or "indinfoentity", all
            // of which this cast treats as card entries.
            CardEntry cardEntry = (CardEntry)this.getView().getControl(this.getView().getPageCache().get("subentry"));
            cardEntry.selectRows(0);
        }
    }

    /**
     * Handles a click on any of the three entries. It updates the position counter and buttons,
     * keeps the data of the previously shown child pages, then opens either the multi-object page
     * for an indicator row or the grouped-indicator page for an object row.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int rowIndex = evt.getRow();
        Control source = (Control)evt.getSource();
        // "curnum" is 1-based, so clicking row index 2 shows 3. Setting it marks the model as
        // changed, which beforeClosed later undoes.
        this.getModel().setValue("curnum", rowIndex + 1);
        //获取评估任务信息
        LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(this.getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = loginParam.getEvalContentId();
        // Task and content are reloaded on each click. A missing record stops the handler after
        // "curnum" has already been updated.
        DynamicObject evalTask = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskById(evalTaskId, evalContentId);
        if (evalTask == null) {
            return;
        }
        //获取评估内容信息
        DynamicObject evalContent = EVAL_VIEW_DOMAIN_SERVICE.getEvalContentById(evalTaskId, evalContentId);
        if (evalContent == null) {
            return;
        }
        //评估对象类型编码
        String evalObjType = evalTask.getString("evaledobjtype");
        //评估任务的响应模式soeem_evaltask.responsemode 1 对象响应, 2 指标响应
        String responseMode = evalTask.getString("responsemode");
        String allow = evalTask.getString("allow");
        // The buttons are recomputed from the response mode, the current and total numbers as
        // strings, and the task's "allow" value. "totalnum" must already hold a value, because
        // toString is called on it.
        EVAL_VIEW_FORM_SERVICE.setInfoEntityButtonCommon(this.getView(), responseMode, this.getModel().getValue("curnum").toString(), this.getModel().getValue("totalnum").toString(), allow);

        // The child page ids are stored as a JSON list under "subpages". Their data is cached or
        // saved before the new row's page opens, so input made for the previous row is kept.
        String subPage = this.getView().getPageCache().get("subpages");
        if (HRStringUtils.isNotEmpty(subPage)) {
            List<String> pageIdAll = SerializationUtils.fromJsonString(subPage, List.class);
            // 缓存之前页面数据
            EVAL_ONLINE_FORM_SERVICE.cacheDataOrSave(this.getView(), evalTask, evalContent, pageIdAll);
        }
        //评估显示已提交评估对象的状态信息
        Map<Long, String> evalSubStatusMap = EVAL_ONLINE_FORM_SERVICE.getEvalSubStatusMap(this.getView(), evalTaskId, evalContentId, evalObjType, loginParam);

        //评估对象信息查询
        List<DynamicObject> evalObjList;
        String evaluateType = this.getView().getPageCache().get("cache_evaluatorenum");
        if ("1".equals(evaluateType)) {
            // 非匿名评估
            evalObjList = EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(evalContent, null);
        } else {
            // 匿名评估
            evalObjList = EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(evalContent, evalSubStatusMap);
        }

        // With no evaluation objects, no child page is opened for the click.
        if (evalObjList != null && evalObjList.size() != 0) {
            //查询评估指标分组的信息
            List<Pair<String, List<DynamicObject>>> indList = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(evalContent);
            //查询该评估内容下的评估项信息
            Map<Long, List<DynamicObject>> optionMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndOptionByContent(evalContent);
            //获取关键指标分步取值配置
            Map<Boolean, List<String>> discMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalDiscByContent(evalContent);
            //分数精度
            int scoreAccuracy = evalContent.getInt("scoreaccuracy");

            if (HRStringUtils.equals(source.getKey(), "indinfoentity")) {
                //查询评估指标分录的信息
                DynamicObject indEntity = getModel().getEntryEntity("indinfoentity").get(rowIndex);
                DynamicObject indicator = null;
                String groupName = "";
                // Every group is scanned for the clicked row's "indicatorid", with no early exit.
                // If the same id sits in more than one group, the last match and its group name
                // win.
                for (Pair<String, List<DynamicObject>> pairInd : indList) {
                    for (DynamicObject pair : pairInd.getValue()) {
                        if (pair.getLong("id") == indEntity.getLong("indicatorid")) {
                            indicator = pair;
                            groupName = pairInd.getKey();
                        }
                    }
                }
                if (indicator == null) {
                    return;
                }
                String num = indEntity.getString("num");
                OperationStatus operationStatus = OperationStatus.EDIT;
                // 批量评估状态
                String status = EVAL_VIEW_FORM_SERVICE.getMulStatus(evalSubStatusMap);
                // 评估历史结果
                Map<Long, ResultObjectDTO> evalSubResultEntry = EVAL_ONLINE_FORM_SERVICE.getResultObjectDTOMap(this.getView(), status, evalTaskId, evalContentId, evalObjType, responseMode, indicator);
                // 设置已提交的状态
                String cacheStatus = (String)this.getView().getPageCache().get("cache_mulstatus");
                // Fallback when nothing has been submitted: first the cached "cache_mulstatus",
                // otherwise "B". For example, with no submission and no cache the status is "B"
                // and the page stays editable.
                if (HRStringUtils.isEmpty(status)) {
                    if (cacheStatus != null) {
                        status = cacheStatus;
                    }else{
                        status = "B";
                    }
                }
                EVAL_VIEW_FORM_SERVICE.setInfoStatus(this.getView(), "con", status);
                // C、D 状态下不可提交和保存
                if (HRStringUtils.equals(status, "C") || HRStringUtils.equals(status, "D")) {
                    operationStatus = OperationStatus.VIEW;
                    this.getView().setVisible(false, new String[]{"suballbutton"});
                }
                // 缓存总分
                this.mulPerPutScoreCache(responseMode, rowIndex, evalContent);

                // The overload is chosen by whether historical results exist. The
                // "soeem_evalonlinepc_mul" page receives every evaluation object together with the
                // options of this one indicator.
                if (evalSubResultEntry != null && evalSubResultEntry.size() > 0) {
                    EVAL_VIEW_FORM_SERVICE.handleMulEntryRowClick(this.getView(), "soeem_evalonlinepc_mul", operationStatus, num, groupName, evalObjList, evalObjType, indicator, optionMap.get(indicator.getLong("id")), discMap, scoreAccuracy, evalSubResultEntry);
                } else {
                    EVAL_VIEW_FORM_SERVICE.handleMulEntryRowClick(this.getView(), "soeem_evalonlinepc_mul", operationStatus, num, groupName, evalObjList, evalObjType, indicator, optionMap.get(indicator.getLong("id")), discMap, scoreAccuracy);
                }
            } else {
                DynamicObject objectDyn;
                String entityName = "perinfoentity";
                long objId;
                // Type "10" reads "perid" from the person entry. Every other type reads "orgid"
                // from the organisation entry and switches entityName, so the status label is
                // written to the right entry.
                if (HRStringUtils.equals(evalObjType, "10")) {
                    //查询评估对象分录的信息
                    DynamicObject objEntity = getModel().getEntryEntity("perinfoentity").get(rowIndex);
                    objId = objEntity.getLong("perid");
                } else {
                    //查询评估对象分录的信息
                    DynamicObject objEntity = getModel().getEntryEntity("orginfoentity").get(rowIndex);
                    objId = objEntity.getLong("orgid");
                    entityName = "orginfoentity";
                }

                objectDyn = null;
                //查询评估对象信息
                for (DynamicObject evaObj : evalObjList) {
                    if (evaObj.getLong("id") == objId) {
                        objectDyn = evaObj;
                    }
                }
                if (objectDyn == null) {
                    return;
                }

                OperationStatus operationStatus = OperationStatus.EDIT;
                // The status comes from the submitted-status map and is null when this object has
                // no submission. The history lookup receives that raw value.
                String status = evalSubStatusMap.get(objId);
                // 评估历史结果
                Map<Long, ResultObjectDTO> evalSubResultEntry = EVAL_ONLINE_FORM_SERVICE.getResultObjectDTOMap(this.getView(), status, evalTaskId, evalContentId, evalObjType, responseMode, objectDyn);
                // The object's historical results are wrapped as a single-entry map keyed by the
                // object id. calCulTotalScore can then compute a total for this one object.
                List<ResultObjectDTO> indicatorResultObjectDTOList = evalSubResultEntry.values().stream().collect(Collectors.toList());
                Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(1);
                resultMap.put(objId, indicatorResultObjectDTOList);
                Map<Long, ResultObjectDTO> resultObjectDTOMap = new EvalOnlineButtonFormService().calCulTotalScore(evalContent, resultMap, objId);
                // 判断是否有总分显示指标
                if (Objects.nonNull(resultObjectDTOMap)) {
                    ResultObjectDTO resultObjectDTO = resultObjectDTOMap.get(objId);
                    evalSubResultEntry.put(resultObjectDTO.getIndicatorId(), resultObjectDTO);
                }
                // 关键指标是否参与评估
                String cordScoreString = evalContent.getString("indicatorevaltype");
                // Any "indicatorevaltype" other than "10" enables the score handling below. "10"
                // skips it.
                boolean isCordScore = !HRStringUtils.equals("10", cordScoreString);
                if (isCordScore) {
                    // D 状态下清空分值
                    if (HRStringUtils.equals(status, "D")) {
                        for (Map.Entry<Long, ResultObjectDTO> resultObjectDTOEntry : evalSubResultEntry.entrySet()) {
                            Long indicatorId = resultObjectDTOEntry.getKey();
                            ResultObjectDTO resultObjectDTO = resultObjectDTOEntry.getValue();
                            resultObjectDTO.setNumerical(null);
                            evalSubResultEntry.put(indicatorId, resultObjectDTO);
                        }
                    } else {
                        // Outside "D", the score field of the clicked card row is made visible and
                        // refreshed: "perscore" for persons, "orgscore" for organisations.
                        CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
                        if (HRStringUtils.equals("10", evalObjType)) {
                            if (!HRStringUtils.equals(status, "D")) {
                                cardEntry.setChildVisible(true, rowIndex, "perscore");
                            }
                            this.getView().updateView("perscore", rowIndex);
                        } else if (HRStringUtils.equals(evalObjType, "20")) {
                            cardEntry.setChildVisible(true, rowIndex, "orgscore");
                            this.getView().updateView("orgscore", rowIndex);
                        }
                    }
                }
                // Fallback for an object with no submitted status: the per-object cache
                // "onestatus" plus the object id, otherwise "B".
                String cacheStatus = (String)this.getView().getPageCache().get("onestatus" + objectDyn.getLong("id"));
                if (HRStringUtils.isEmpty(status)) {
                    if (cacheStatus != null) {
                        status = cacheStatus;
                    }else{
                        status = "B";
                    }
                }
                // The status letter is written to the clicked row of the person or organisation
                // entry.
                EVAL_VIEW_FORM_SERVICE.setInfoStatus(this.getView(), entityName, status, rowIndex);

                // C、D 状态下不可提交和保存
                if (HRStringUtils.equals(status, "C") || HRStringUtils.equals(status, "D")) {
                    operationStatus = OperationStatus.VIEW;
                    // For evaluator types in GNETASKANONTYPE, the "annoabsbutton" is hidden. The
                    // submit-all button is hidden as well only when "sidesubmitall" is cached as
                    // "D". Every other type hides "sinflex".
                    if (GNETASKANONTYPE.contains(evaluateType)) {
                        this.getView().setVisible(false, new String[]{"annoabsbutton"});
                        String cacheSubmit = (String)this.getView().getPageCache().get("sidesubmitall");
                        if (HRStringUtils.isNotEmpty(cacheSubmit) && HRStringUtils.equals(cacheSubmit, "D")) {
                            this.getView().setVisible(false, new String[]{"suballbutton"});
                        }
                    } else {
                        this.getView().setVisible(false, new String[]{"sinflex"});
                    }
                }
                //计算总分是否显示
                boolean isTotalShow = EVAL_VIEW_FORM_SERVICE.isPerTotalShow(responseMode, evalContent.getString("indicatorevaltype"));
                Object imitate = this.getView().getFormShowParameter().getCustomParam("imitate");
                // The row's score text is written only when totals are shown, imitate mode is off
                // and a saved total exists for this object. A computed total, when present, takes
                // precedence over the saved one. For example, a saved total "90" with no computed
                // total shows "90" followed by the localised unit string.
                if (isTotalShow && imitate == null) {
                    Map<Long, String> perTotal = EVAL_VIEW_FORM_SERVICE.getPerTotal(this.getView(), evalTaskId, evalContentId, evalObjType, scoreAccuracy);
                    if (perTotal != null && perTotal.size() > 0) {
                        String total = perTotal.get(objId);
                        if (total != null) {
                            String totalStr = ResManager.loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin");
                            if (Objects.nonNull(resultObjectDTOMap)) {
                                ResultObjectDTO resultObjectDTO = resultObjectDTOMap.get(objId);
                                if (HRStringUtils.equals(evalObjType, "10")) {
                                    this.getView().getModel().setValue("perscore", resultObjectDTO.getNumerical() + totalStr, rowIndex);
                                } else {
                                    this.getView().getModel().setValue("orgscore", resultObjectDTO.getNumerical() + totalStr, rowIndex);
                                }
                            } else {
                                if (HRStringUtils.equals(evalObjType, "10")) {
                                    this.getView().getModel().setValue("perscore", total + totalStr, rowIndex);
                                } else {
                                    this.getView().getModel().setValue("orgscore", total + totalStr, rowIndex);
                                }
                            }
                        }
                    }
                }

                // The "soeem_evalonlinepc_group" page receives all indicator groups and their
                // options for this object. The history overload is used when results exist.
                if (evalSubResultEntry != null && evalSubResultEntry.size() > 0) {
                    EVAL_VIEW_FORM_SERVICE.handleSinEntryRowClick(this.getView(), "soeem_evalonlinepc_group", operationStatus, indList, optionMap, objectDyn.getLong("id"), scoreAccuracy, evalSubResultEntry);
                } else {
                    EVAL_VIEW_FORM_SERVICE.handleSinEntryRowClick(this.getView(), "soeem_evalonlinepc_group", operationStatus, indList, optionMap, objectDyn.getLong("id"), scoreAccuracy);
                }
            }
        }
    }

    /**
     * Reacts only to operations that succeeded; failed operations and other keys do nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A successful save repeats the child-page caching or saving done on row clicks, after
        // reloading task and content.
        if ("dosave".equals(operateKey) && operationResult.isSuccess()) {
            LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(this.getView());
            Long evalTaskId = loginParam.getEvalTaskId();
            Long evalContentId = loginParam.getEvalContentId();
            // 查询评估任务
            DynamicObject evalTask = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskById(evalTaskId, evalContentId);
            if (evalTask == null) {
                return;
            }
            // 查询评估内容
            DynamicObject evalContent = EVAL_VIEW_DOMAIN_SERVICE.getEvalContentById(evalTaskId, evalContentId);
            if (evalContent == null) {
                return;
            }

            String subPage = this.getView().getPageCache().get("subpages");
            if (HRStringUtils.isNotEmpty(subPage)) {
                List<String> pageIdAll = SerializationUtils.fromJsonString(subPage, List.class);
                // 缓存或保存子页面数据
                EVAL_ONLINE_FORM_SERVICE.cacheDataOrSave(this.getView(), evalTask, evalContent, pageIdAll);
            }
        } else if ("doprevious".equals(operateKey) && operationResult.isSuccess()) {
            if (this.getView().getPageCache().get("subentry") != null) {
                CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
                int[] selectRows = cardEntry.getSelectRows();
                // Previous and next move one row from the first selected row of the cached entry.
                // For example, row 3 selected moves to 2 or 4.
                int row = selectRows[0] - 1;
                cardEntry.selectRows(row);
            }
        } else if ("donext".equals(operateKey) && operationResult.isSuccess()) {
            if (this.getView().getPageCache().get("subentry") != null) {
                CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
                int[] selectRows = cardEntry.getSelectRows();
                int row = selectRows[0] + 1;
                cardEntry.selectRows(row);
            }
        }
    }


    /**
     * 校验登陆前的参数
     * @return 校验结果
     */
    private boolean verifyParameter() {
        // The task status check runs first, and the evaluator check runs only if it passes. Both
        // report through showErrorMsgFun, so a failed check has already shown the error page when
        // false is returned.
        boolean result = LoginEvalInfoServiceHelper.handleTaskStatusValidate(this.getView(), this.showErrorMsgFun());
        if (!result) {
            return false;
        }
        result = LoginEvalInfoServiceHelper.handleEvaluatorValidate(this.getView(), this.showErrorMsgFun());
        if (!result) {
            return false;
        }
        return true;
    }


    /**
     * 显示错误信息方式
     *
     * @return 回调接口
     */
    private BiConsumer<IFormView, String> showErrorMsgFun() {
        // A non-empty message opens "soeem_loginerrorpage_pc" inside the "errorflex" container,
        // passes the message as "errorMsg", shows that container and hides "contentflex". An empty
        // message hides the error container and shows the content. The view used is this plugin's
        // own view, not the formView argument.
        return (formView, errorMsg) -> {
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("soeem_loginerrorpage_pc");
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey("errorflex");
                showParameter.setCustomParam("errorMsg", errorMsg);
                this.getView().showForm(showParameter);
                this.getView().setVisible(Boolean.TRUE, new String[]{"errorflex"});
                // 错误情况的时候,关闭评价布局
                this.getView().setVisible(Boolean.FALSE, new String[]{"contentflex"});
            } else {
                // 错误信息内框隐藏掉
                this.getView().setVisible(Boolean.FALSE, new String[]{"errorflex"});
                // 正常情况关闭显示评价内容
                this.getView().setVisible(Boolean.TRUE, new String[]{"contentflex"});
            }
        };
    }

    /**
     * 指标响应下缓存总分
     * @param responseMode  响应模式
     * @param rowIndex      当前行索引
     * @param evalContent   评估内容
     */
    private void mulPerPutScoreCache(String responseMode, int rowIndex, DynamicObject evalContent){
        // 判断关键指标是否参与评价
        String cordScoreString = evalContent.getString("evaltemp.indicatorevaltype");
        // Acts only in response mode "2" and when the template path "evaltemp.indicatorevaltype"
        // is not "10". Object-response clicks never fill this cache.
        Boolean isCordScore = !HRStringUtils.equals("10", cordScoreString);
        if(HRStringUtils.equals("2", responseMode) && isCordScore){
            // 指标响应
            DynamicObjectCollection indInfoDynamicObjectCollection = this.getView().getModel().getEntryEntity("indinfoentity");
            // All indicator ids currently in the indicator entry are collected and passed to the
            // total-score cache.
            List<Long> indicatorIds = indInfoDynamicObjectCollection.stream().map(indInfoDy -> indInfoDy.getLong("indicatorid")).collect(Collectors.toList());
            Long indicatorId = getModel().getEntryEntity("indinfoentity").<DynamicObject>get(rowIndex).getLong("indicatorid");
            DynamicObjectCollection indicatorSubEntry = evalContent.getDynamicObjectCollection("indicatorsubentry");
            // The cache is filled once for each indicator sub-entry row whose classify is "2" and
            // whose "indicatortype" is "C". Such rows need a non-null "indicatortype", since
            // toString is called on it.
            for (DynamicObject indDynamicObject : indicatorSubEntry) {
                // 根据项点级联主评
                if(HRStringUtils.equals("2", indDynamicObject.getString("indicatorclassify"))){
                    // 只有打分模式取关键指标的关联主评
                    if(HRStringUtils.equals(indDynamicObject.get("indicatortype").toString(), "C")){
                        new EvalViewFormService().putTotalScoreCache(this.getView(), indicatorIds, evalContent);
                    }
                }
            }
        }
    }

    /**
     * Row clicks change "curnum" and so mark the model as changed. Clearing that property's
     * business-changed flag, and switching off the data-change check, keeps closing free of the
     * unsaved-changes prompt.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        // 去除关闭时气泡提示问题
        DataEntityState dataEntityState = getModel().getDataEntity().getDataEntityState();
        Iterable<IDataEntityProperty> bizChangedProperties = dataEntityState.getBizChangedProperties();
        for (IDataEntityProperty iDataEntityProperty : bizChangedProperties) {
            String proName = iDataEntityProperty.getName();
            if (HRStringUtils.equals("curnum", proName)) {
                // The flag is cleared by the property's ordinal, and only for "curnum"; other
                // changed properties keep their flags.
                dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
            }
        }
        // 关闭时不检查数据变更
        beforeClosedEvent.setCheckDataChange(false);
    }
}
