/*
 * Builds and drives a mobile online-evaluation page for one evaluator, task and content. On
 * binding, it checks task status and the evaluator (unless the "imitate" custom parameter is
 * present), then builds one tab per evaluated object when the response mode is "1", or one tab per
 * indicator otherwise, and fills the first tab. Tab selection and the successful "dosave",
 * "doprevious" and "donext" operations share page-cache state written during binding: the current
 * tab key, the ordered JSON list of tab keys and a per-tab list of panel ids. They store entered
 * values, delete the leaving tab's dynamic panels and load the target tab, so beforeBindData must
 * run before any of them.
 */
package kd.sihc.soeem.formplugin.mobile.evalonline;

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

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.business.formservice.EvalOnlineButtonFormService;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 移动端在线评价编辑模式
 *
 */
public class EvalOnlineMobEditPlugin extends AbstractMobBillPlugIn implements EvalPreviewConstants, TabSelectListener {

    private static final Log LOG = LogFactory.getLog(EvalOnlineMobEditPlugin.class);

    /**
     * Static, so one domain service instance is shared by every plugin instance; it loads the
     * task, content, evaluated objects, indicator groups, options and disc settings.
     */
    private static final EvalViewDomainService EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();
    private final EvalOnlineMobFormService EVAL_ONLINE_FORM_SERVICE = new EvalOnlineMobFormService();
    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();
    /**
     * Used by tabSelected for the online validation that runs outside simulation mode.
     */
    private final EvalOnlineButtonFormService evalOnlineButtonFormService = new EvalOnlineButtonFormService();

    /**
     * Hooks this plugin to the "tabap" tab control so tabSelected fires, and registers
     * "closevectflex" so click can hide the tips panel.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        this.addClickListeners("closevectflex");
    }

    /**
     * Validates the login, checks that the evaluator belongs to the content, caches page state and
     * builds and fills the first tab.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        // The "imitate" parameter marks simulation mode: when it is present, both validations are
        // skipped and "errorflex" visibility is left as it is.
        Object imitate = this.getView().getFormShowParameter().getCustomParam("imitate");
        if(imitate == null) {
            // A failed check has already shown the error page through showErrorMsgFun, so only the
            // content panel is hidden before returning.
            boolean result = verifyParameter();
            if(!result) {
                this.getView().setVisible(Boolean.FALSE, new String[] { "contentflex" });
                return;
            }
            this.getView().setVisible(Boolean.FALSE, new String[] { "errorflex" });
        }

        LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(this.getView());
        LOG.info("EvalOnlineMobEdit.beforeBindData.loginParam:{}", loginParam.toString());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = loginParam.getEvalContentId();

        // 获取任务、内容实体
        DynamicObject evalTask = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskById(evalTaskId, evalContentId);
        // A missing task or content ends binding before any cache entry or page data is written.
        if (evalTask == null) {
            return;
        }
        DynamicObject evalContent = EVAL_VIEW_DOMAIN_SERVICE.getEvalContentById(evalTaskId, evalContentId);
        if (evalContent == null) {
            return;
        }

        // 如果是极端情况(评价人与任务对不上)则显示提示
        long evaluatorId = loginParam.getEvaluatorId();
        // The membership check runs only when "specificevaluator" is "10" and an evaluator id is
        // present. Internal ids come from the multi-select "inevaluator" rows, external ids from
        // comma-separated "outevaluator_tag" text and anonymous ids from the anonymous entry row
        // ids. For example, a tag of "12,34" yields ["12","34"], so evaluator 34 matches through
        // String.valueOf.
        String haveEvaluator = evalContent.getString("specificevaluator");
        if (HRStringUtils.equals(haveEvaluator, "10") && evaluatorId != 0L) {
            // 获取内、外、匿名评价人
            DynamicObjectCollection evalRelationCol = evalContent.getDynamicObjectCollection("evaluatorrealsubentry");
            List<Long> inEvaluatorIdList = evalRelationCol.stream()
                    .map(dy -> dy.getDynamicObjectCollection("inevaluator"))
                    .flatMap(Collection::stream)
                    .map(dy -> dy.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            List<String> outEvaluatorIdList = evalRelationCol.stream()
                    .map(dy -> dy.getString("outevaluator_tag"))
                    .map(tagInfo -> Lists.newArrayList(tagInfo.split(",")))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            List<Long> anonyEvaluatorIdList = evalContent.getDynamicObjectCollection("evaluatoranonsubentry")
                    .stream()
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            // The evaluator must appear in at least one of the three lists; otherwise the error
            // page shows the localized "task not found" message and binding stops.
            if (!inEvaluatorIdList.contains(evaluatorId) && !outEvaluatorIdList.contains(String.valueOf(evaluatorId))
                    && !anonyEvaluatorIdList.contains(evaluatorId)) {
                showErrorMsgFun()
                        .accept(getView(),
                                ResManager.loadKDString("抱歉，没有找到您的评价任务。", "EvaLonLineMobEditPlugin_3", "sihc-soeem-formplugin",
                                        new Object[0]));
                return;
            }
        }

        // The first tab starts as current; getPageIdAll, tabSelected and the mode "1" branch below
        // read this key.
        this.getView().getPageCache().put("cache_curtabpageid", "tabpageap_0");

        // 画面信息赋值
        String evalObjType = evalTask.getString("evaledobjtype");
        this.getView().getPageCache().put("cache_evaledobjtype", evalObjType);
        String responseMode = evalTask.getString("responsemode");
        this.getView().getPageCache().put("cache_responsemode", responseMode);
        // Precision passed on to page rendering and to total-score formatting.
        int scoreAccuracy = evalTask.getInt("scoreaccuracy");

        // 获取被评价对象评价子状态
        Map<Long, String> evalSubStatusMap = EVAL_ONLINE_FORM_SERVICE.getEvalSubStatusMap(this.getView(), evalTaskId,
                evalContentId, evalObjType, loginParam);

        // 评价人类型为1时不过滤被评价对象
        String evaluateType = this.getView().getPageCache().get("cache_evaluatorenum");
        // The evaluator type is read from the page cache. Type "1" passes a null status map, so no
        // object is filtered out; other types filter objects by their sub-status.
        List<DynamicObject> evalObjList;
        if ("1".equals(evaluateType)) {
            evalObjList = EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(evalContent, null);
        } else {
            // 获取被评价对象分录(按子状态过滤被评价对象)
            evalObjList = EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(evalContent, evalSubStatusMap);
        }
        // Maps each object id to [name, number], taken from org fields when the object type is
        // "20" and from person fields otherwise. It is serialized to Base64 under "cache_evalobj".
        Map<Long, List<String>> evalObjListMap = new HashMap<>(16);
        // With no evaluated objects, no tabs are built and "contentflex" is not made visible by
        // this method.
        if ((evalObjList != null) && (evalObjList.size() > 0)) {

            for (DynamicObject dynamicObject : evalObjList) {
                long evalObjId = dynamicObject.getLong("id");
                String name = "";
                String number = "";
                if (HRStringUtils.equals(evalObjType, "20")) {
                    name = dynamicObject.getString("orgname");
                    number = dynamicObject.getString("orgnumber");
                } else {
                    name = dynamicObject.getString("pername");
                    number = dynamicObject.getString("pernumber");
                }
                List<String> evalObjInfoStrList = new ArrayList<>(10);
                evalObjInfoStrList.add(name);
                evalObjInfoStrList.add(number);
                evalObjListMap.put(evalObjId, evalObjInfoStrList);
            }
            String evalObjStr = SerializationUtils.serializeToBase64(evalObjListMap);
            this.getView().getPageCache().put("cache_evalobj", evalObjStr);

            // 获取指标组内指标分录
            List<Pair<String, List<DynamicObject>>> indList = EVAL_VIEW_DOMAIN_SERVICE
                    .getEvalIndGroupByContent(evalContent);
            // 获取指标评分等级
            Map<Long, List<DynamicObject>> optionMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndOptionByContent(evalContent);
            // 获取内容的 disc 配置
            Map<Boolean, List<String>> discMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalDiscByContent(evalContent);

            // 整体信息(按钮,指标),页签名称修改，新建
            wholeInfoAssignVis(evalTask, evalObjList, indList, evalObjType, responseMode);
            modifyTabPageName(evalObjList, evalObjType, responseMode);
            creatTabPage(evalObjList, indList, evalObjType, responseMode);
            // Indicator mode: the first tab shows the first indicator of the first group for all
            // objects, and "tabpageinfoid" holds that indicator id. This path reads element 0 of
            // the first group directly.
            if (!HRStringUtils.equals(responseMode, "1")) {

                // 取第一组的第一个指标
                DynamicObject indDyn = indList.get(0).getValue().get(0);
                String groupName = indList.get(0).getKey();
                this.getView().getPageCache().put("cache_groupname", groupName);
                this.getView().getModel().setValue("tabpageinfoid", indDyn.getLong("id"));

                // 获取选中被评价对象子状态
                String status = "";
                // Stops at the first object whose status is "B"; if none matches, the status of
                // the last object is kept. For example, statuses A, B, C give B, and A, C give C.
                for (DynamicObject evalObj : evalObjList) {
                    status = evalSubStatusMap.get(evalObj.getLong("id"));
                    if ("B".equals(status)) {
                        break;
                    }
                }

                // Loads saved results for the chosen status and renders every object's answer to
                // this indicator on "tabpageap_0".
                Map<Long, ResultObjectDTO> evalSubResultEntry = EVAL_ONLINE_FORM_SERVICE.getResultObjectDTOMap(this.getView(), status,
                        evalTaskId, evalContentId, evalObjType, responseMode, indDyn);
                EVAL_ONLINE_FORM_SERVICE.setMulPageInfo(this.getView(), "tabpageap_0", status, evalSubResultEntry, evalObjList,
                    indDyn, optionMap, discMap, scoreAccuracy);
            } else {

                // Object mode: the first tab shows the first object, and "tabpageinfoid" holds its
                // object id.
                DynamicObject objectDyn = evalObjList.get(0);
                this.getView().getModel().setValue("tabpageinfoid", objectDyn.getLong("id"));

                // 获取选中被评价对象子状态
                String status = evalSubStatusMap.get(objectDyn.getLong("id"));
                Map<Long, ResultObjectDTO> evalSubResultEntry = EVAL_ONLINE_FORM_SERVICE.getResultObjectDTOMap(this.getView(), status,
                    evalTaskId, evalContentId, evalObjType, responseMode, objectDyn);

                // The cached key here is "tabpageap_0", which splits into two parts, so objId
                // falls back to "tabpageinfoid", the first object's id. A created key such as
                // "evatabpage_900_2" splits into three parts and gives 900.
                String curTabPageId = this.getView().getPageCache().get("cache_curtabpageid");
                String[] str = curTabPageId.split("_");
                long objId;
                if (str.length == 3) {
                    objId = Long.parseLong(str[1]);
                } else {
                    objId = this.getView().getModel().getDataEntity().getLong("tabpageinfoid");
                }
                // All of this object's indicator results go under objId so that calCulTotalScore
                // can compute the total. The returned total DTO is written back under its own
                // indicator id.
                List<ResultObjectDTO> indicatorResultObjectDTOList = evalSubResultEntry.values().stream()
                        .collect(Collectors.toList());

                // 构建数据结构
                Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(1);
                resultMap.put(objId, indicatorResultObjectDTOList);
                Map<Long, ResultObjectDTO> resultObjectDTOMap;
                resultObjectDTOMap = new EvalOnlineButtonFormService().calCulTotalScore(evalContent, resultMap, objId);

                if (Objects.nonNull(resultObjectDTOMap)) {
                    ResultObjectDTO resultObjectDTO = resultObjectDTOMap.get(objId);
                    evalSubResultEntry.put(resultObjectDTO.getIndicatorId(), resultObjectDTO);
                }

                // 是否需要显示统计分
                boolean isTotalShow = EVAL_VIEW_FORM_SERVICE.isPerTotalShow(responseMode,evalContent.getString("indicatorevaltype"));
                if (isTotalShow) {
                    if (Objects.nonNull(resultObjectDTOMap)) {
                        ResultObjectDTO resultObjectDTO = resultObjectDTOMap.get(objId);
                        if (Objects.nonNull(resultObjectDTO.getNumerical())) {
                            this.getView().getPageCache().put("cache_total", resultObjectDTO.getNumerical().toString());
                        }
                    } else {
                        String  totalValue = EVAL_ONLINE_FORM_SERVICE.getTotalValue(scoreAccuracy, evalSubResultEntry);
                        this.getView().getPageCache().put("cache_total", totalValue);
                    }
                } else {
                    this.getView().getPageCache().put("cache_total", null);
                }

                EVAL_ONLINE_FORM_SERVICE.showOnePageInfo(this.getView(), "tabpageap_0", status, evalObjType,
                    evalSubResultEntry, objectDyn, indList, optionMap, discMap,scoreAccuracy);
            }
            // The content panel is made visible only after a tab has been filled.
            this.getView().setVisible(Boolean.TRUE, new String[] { "contentflex" });
        }
    }

    /**
     * Tab pages whose keys start with "evatabpage" are created at runtime by creatTabPage. Here a
     * container is built for such a key and bound to this view and model, so the framework
     * receives a control for that key.
     */
    @Override
    public void onGetControl(OnGetControlArgs onGetControlArgs) {
        super.onGetControl(onGetControlArgs);
        if (onGetControlArgs.getKey().startsWith("evatabpage")) {
            TabPageAp tabPageAp = new TabPageAp();
            String tabPageId = onGetControlArgs.getKey();
            tabPageAp.setKey(tabPageId);
            Container container = (Container) tabPageAp.buildRuntimeControl();
            container.setView(this.getView());
            container.setModel(this.getModel());
            onGetControlArgs.setControl(container);
        }
    }

    /**
     * Switching tabs stores the leaving tab's input, removes its dynamic panels, moves the
     * current-tab key, updates the page counter and buttons, loads the new tab and, outside
     * simulation, runs the online validation.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(this.getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = loginParam.getEvalContentId();

        // 获取任务、内容实体
        DynamicObject evalTask = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskById(evalTaskId, evalContentId);
        if (evalTask == null) {
            return;
        }
        DynamicObject evalContent = EVAL_VIEW_DOMAIN_SERVICE.getEvalContentById(evalTaskId, evalContentId);
        if (evalContent == null) {
            return;
        }

        String evalObjType = evalTask.getString("evaledobjtype");
        String responseMode = evalTask.getString("responsemode");

        //缓存所填指标
        List<String> pageIdAll = getPageIdAll();
        if (pageIdAll.size() > 0) {
            LOG.info("EvalOnlineMobEdit.tabSelected.pageIdAll:{}",pageIdAll);
            EVAL_ONLINE_FORM_SERVICE.cacheDataOrSave(this.getView(), evalTask, evalContent, pageIdAll);
        }

        //移除当前页签动态生成的面板
        String curTabPageId = this.getView().getPageCache().get("cache_curtabpageid");
        // The tab's cache entry is a JSON list of panel ids, and each panel is named "flexpan"
        // plus the tab key plus its index. For two ids on the first tab, this deletes
        // "flexpantabpageap_00" and "flexpantabpageap_01". The deletion must happen before the
        // current key is overwritten.
        String pageIdStr = this.getView().getPageCache().get(curTabPageId);
        if (pageIdStr != null) {
            Container tabConFlex = this.getView().getControl("tabconflex");
            List<String> pageIds = SerializationUtils.fromJsonString(pageIdStr, List.class);
            for (int tabNum = 0; tabNum < pageIds.size(); tabNum++) {
                tabConFlex.deleteControls(new String[] { "flexpan" + curTabPageId + tabNum });
            }
        }
        this.getView().getPageCache().put("cache_curtabpageid", tabKey);

        //当前页码
        String tabPageIdStr = this.getView().getPageCache().get("cache_tabpageid");
        // curNum is treated as 1-based: it equals the list size on the last tab and 1 on the
        // first, and previous/next use curNum-2 and curNum as 0-based indexes.
        List<String> tabPageIds = SerializationUtils.fromJsonString(tabPageIdStr, List.class);
        int curNum = EVAL_ONLINE_FORM_SERVICE.getCurNum(tabPageIds, tabKey);
        this.getView().getModel().setValue("curnum", curNum);

        //按钮显示
        String evaluateType = this.getView().getPageCache().get("cache_evaluatorenum");
        // Navigation buttons change only in mode "2" or for evaluator types in GNETASKANONTYPE.
        // With three tabs, curNum 1 shows only next, 2 shows previous and next, and 3 shows
        // previous and submit-all.
        if (HRStringUtils.equals(responseMode, "2") || GNETASKANONTYPE.contains(evaluateType)) {
            if (curNum == tabPageIds.size()) {
                this.getView().setVisible(Boolean.FALSE, new String[] { "btn_next" });
                this.getView().setVisible(Boolean.TRUE, new String[] { "btn_previous", "btn_submitall" });
            } else {
                if (curNum == 1) {
                    this.getView().setVisible(Boolean.FALSE, new String[] { "btn_previous", "btn_submitall" });
                    this.getView().setVisible(Boolean.TRUE, new String[] { "btn_next" });
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[] { "btn_previous", "btn_next" });
                    this.getView().setVisible(Boolean.FALSE, new String[] { "btn_submitall" });
                }
            }
            // The anonymous waiver button is hidden first and shown again only for evaluator types
            // "7" or "8" in mode "1" when the task's "allow" is "1".
            this.getView().setVisible(false, new String[] { "btn_annowaiver" });
            if (("7".equals(evaluateType) || "8".equals(evaluateType))
                && HRStringUtils.equals(responseMode, "1")) {

                String allow = evalTask.getString("allow");
                if (HRStringUtils.equals("1", allow)) {
                    this.getView().setVisible(true, new String[] { "btn_annowaiver" });
                }
            }
        }

        //选中页签信息赋值
        EVAL_ONLINE_FORM_SERVICE.loadCurTabPage(this.getView(), tabKey, loginParam, evalTaskId, evalContentId, evalTask,
                evalContent, evalObjType, responseMode);

        // 取当前被评价对象
        curTabPageId = this.getView().getPageCache().get("cache_curtabpageid");
        Long contentId = loginParam.getEvalContentId();
        DynamicObject content = EVAL_VIEW_DOMAIN_SERVICE.getEvalContentById(evalTaskId, contentId);

        // objId stays 0 in indicator mode; in object mode it is the id part of the tab key, or
        // "tabpageinfoid" for the first tab.
        Long objId = 0L;
        if (HRStringUtils.equals("1", responseMode)) {

            String[] str = curTabPageId.split("_");
            if (str.length == 3) {
                objId = Long.parseLong(str[1]);
            } else {
                objId = this.getView().getModel().getDataEntity().getLong("tabpageinfoid");
            }
        }
        // 非模拟模式下进行在线评价校验
        if (this.getView().getFormShowParameter().getCustomParam("imitate") == null) {
            evalOnlineButtonFormService.evalOnlineComValid(this.getView(), loginParam, objId, evalTask, content,
                new EvalOnlineButtonMobEditPlugin());
        }
    }

    /**
     * The close icon hides the tips panel; other clicks only reach the parent handler.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if ("closevectflex".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "tipsflex" });
        }
    }

    /**
     * Acts only on successful "dosave", "doprevious" and "donext" operations, using the tab the
     * tab control reports as current.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        Tab tabAp = this.getView().getControl("tabap");
        String currentTab = tabAp.getCurrentTab();

        // Saving stores the current tab's panel values, deletes its dynamic panels and reloads the
        // same tab, so the current-tab cache key is left unchanged.
        if ("dosave".equals(operateKey) && operationResult.isSuccess()) {
            // 获取任务id与关联评价内容id
            LoginParamDTO loginParam = EVAL_ONLINE_FORM_SERVICE.getLoginParam(this.getView());
            Long evalTaskId = loginParam.getEvalTaskId();
            Long evalContentId = loginParam.getEvalContentId();
            // 获取任务、内容实体
            DynamicObject evalTask = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskById(evalTaskId, evalContentId);
            if (evalTask == null) {
                return;
            }
            DynamicObject evalContent = EVAL_VIEW_DOMAIN_SERVICE.getEvalContentById(evalTaskId, evalContentId);
            if (evalContent == null) {
                return;
            }
            String evalObjType = evalTask.getString("evaledobjtype");
            String responseMode = evalTask.getString("responsemode");

            //缓存所填指标
            List<String> pageIdAll = getPageIdAll();
            if (pageIdAll.size() > 0) {
                LOG.info("EvalOnlineMobEdit.tabSelected.save:{}", pageIdAll);
                EVAL_ONLINE_FORM_SERVICE.cacheDataOrSave(this.getView(), evalTask, evalContent, pageIdAll);
            }

            //移除当前页签动态生成的面板
            String pageIdStr = this.getView().getPageCache().get(currentTab);
            if (pageIdStr != null) {
                Container tabConFlex = this.getView().getControl("tabconflex");
                List<String> pageIds = SerializationUtils.fromJsonString(pageIdStr, List.class);
                for (int tabNum = 0; tabNum < pageIds.size(); tabNum++) {
                    tabConFlex.deleteControls(new String[] { "flexpan" + currentTab + tabNum });
                }
            }

            //重新加载当前页签信息
            EVAL_ONLINE_FORM_SERVICE.loadCurTabPage(this.getView(), currentTab, loginParam, evalTaskId, evalContentId, evalTask,
                evalContent, evalObjType, responseMode);
        } else if ("doprevious".equals(operateKey) && operationResult.isSuccess()) {
            String tabPageIdStr = this.getView().getPageCache().get("cache_tabpageid");
            List<String> tabPageIds = SerializationUtils.fromJsonString(tabPageIdStr, List.class);
            int curNum = EVAL_ONLINE_FORM_SERVICE.getCurNum(tabPageIds, currentTab);
            // Converts the 1-based position to the 0-based index of the previous tab: on the third
            // tab, curNum 3 gives index 1, the second tab. On the first tab, posNum is -1 and
            // nothing is activated.
            int posNum = curNum - 2;
            if (posNum >= 0) {
                tabAp.activeTab(tabPageIds.get(posNum));
            }
        } else if ("donext".equals(operateKey) && operationResult.isSuccess()) {
            String tabPageIdStr = this.getView().getPageCache().get("cache_tabpageid");
            List<String> tabPageIds = SerializationUtils.fromJsonString(tabPageIdStr, List.class);
            int curNum = EVAL_ONLINE_FORM_SERVICE.getCurNum(tabPageIds, currentTab);
            // Index curNum is the next tab: with three tabs, curNum 2 activates index 2, and
            // curNum 3 fails the check, so nothing happens.
            if (curNum <= tabPageIds.size() - 1) {
                tabAp.activeTab(tabPageIds.get(curNum));
            }
        }
    }

    /**
     * Returns an empty list when no current tab is cached. Otherwise it decodes that tab's
     * panel-id list and drops the first element by value, so ["a","b","c"] becomes ["b","c"]. The
     * list is freshly decoded, so the cached JSON is unchanged.
     */
    private List<String> getPageIdAll() {
        String curTabPageId = this.getView().getPageCache().get("cache_curtabpageid");
        if (HRStringUtils.isEmpty(curTabPageId)) {
            return new ArrayList<>(1);
        }
        String curPageIdStr = this.getView().getPageCache().get(curTabPageId);
        List<String> pageIdAll = SerializationUtils.fromJsonString(curPageIdStr, List.class);
        String onePageId = pageIdAll.get(0);
        pageIdAll.remove(onePageId);
        return pageIdAll;
    }

    /**
     * 整体信息,按钮,指标的赋值与显示
     *
     * @param evalTask
     *            评价任务
     * @param evalObjList
     *            被评价对象
     * @param indList
     *            指标
     * @param evalObjType
     *            被评价对象类型
     * @param responseMode
     *            评价反馈方式
     */
    private void wholeInfoAssignVis(DynamicObject evalTask, List<DynamicObject> evalObjList,
        List<Pair<String, List<DynamicObject>>> indList, String evalObjType, String responseMode) {
        // 模拟模式下禁用按钮
        if (this.getView().getFormShowParameter().getCustomParam("imitate") != null) {
            // In simulation mode every action button is disabled, whatever the visibility rules
            // below decide.
            this.getView().setEnable(false, new String[] { "btn_previous", "btn_next", "btn_submitall", "btn_save", "btn_waiver",
                "btn_submit", "btn_annowaiver" });
        }

        String contentName = evalTask.getString("contentname");
        this.getModel().setValue("content", contentName);

        // A value of "1" selects the real-name tip; any other value selects the anonymous tip.
        String realType = evalTask.getString("realorcryptonym");
        Label tipLabel = this.getControl("tip");
        if (HRStringUtils.equals("1", realType)) {
            tipLabel.setText(ResManager.loadKDString("当前为实名测评方式。", "EvalTempViewMulPlugin_11", "sihc-soeem-formplugin", new Object[0]));
        } else {
            tipLabel.setText(ResManager.loadKDString("当前为匿名测评方式，系统将不会记录您的信息，请放心进行评价。", "EvalTempViewMulPlugin_12",
                "sihc-soeem-formplugin", new Object[0]));
        }

        String allow = evalTask.getString("allow");

        // Object mode counts pages per evaluated object and hides the status panel.
        if (HRStringUtils.equals(responseMode, "1")) {
            this.getView().getModel().setValue("curnum", "1");
            this.getView().getModel().setValue("totalnum", evalObjList.size());

            String evaluateType = this.getView().getPageCache().get("cache_evaluatorenum");
            this.getView().setVisible(Boolean.FALSE, new String[] { "statusflex" });

            // Evaluators in GNETASKANONTYPE page through objects and submit everything at the end.
            // A single object hides previous and next, leaving submit-all; several objects start
            // on page one with only next. The waiver button requires type "7" or "8" and an
            // "allow" value of "1".
            if (GNETASKANONTYPE.contains(evaluateType)) {
                this.getView().setVisible(Boolean.FALSE, new String[] { "btn_save", "btn_waiver", "btn_submit" });
                if (evalObjList.size() == 1) {
                    this.getView().setVisible(Boolean.FALSE, new String[] { "btn_previous", "btn_next" });
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[] { "btn_previous", "btn_submitall" });
                }

                this.getView()
                    .setVisible(("7".equals(evaluateType) || "8".equals(evaluateType))
                        && HRStringUtils.equals("1", allow), new String[] { "btn_annowaiver" });

            } else {
                // Other evaluator types get no paging buttons, and setOneBtnVis decides the
                // single-object buttons from the task.
                this.getView().setVisible(Boolean.FALSE,
                    new String[] { "btn_previous", "btn_next", "btn_submitall", "btn_annowaiver" });

                EVAL_ONLINE_FORM_SERVICE.setOneBtnVis(this.getView(), evalTask);

            }

            Label pageNumLab = this.getControl("pagenum");
            // Object type "10" labels the count as people; any other type labels it as
            // organizations.
            if (HRStringUtils.equals(evalObjType, "10")) {
                pageNumLab.setText(ResManager.loadKDString("评价人数：", "EvaLonLineMobEditPlugin_1", "sihc-soeem-formplugin", new Object[0]));
            } else {
                pageNumLab
                    .setText(ResManager.loadKDString("评价组织数：", "EvaLonLineMobEditPlugin_2", "sihc-soeem-formplugin", new Object[0]));
            }
        } else {
            // Indicator mode counts every indicator across all groups; groups of 3 and 2 give a
            // total of 5. The paging-button rule matches the anonymous branch above.
            int num = 0;
            for (Pair<String, List<DynamicObject>> pair : indList) {
                List<DynamicObject> value = pair.getValue();
                num += value.size();
            }
            this.getView().getModel().setValue("curnum", "1");
            this.getView().getModel().setValue("totalnum", num);

            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_save", "btn_waiver", "btn_submit", "btn_annowaiver" });
            if (num == 1) {
                this.getView().setVisible(Boolean.FALSE, new String[] { "btn_previous", "btn_next" });
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] { "btn_previous", "btn_submitall" });
            }
        }
    }

    /**
     * 修改页签名称
     *
     * @param evalObjList
     *            被评价对象
     * @param evalObjType
     *            被评价对象类型
     * @param responseMode
     *            反馈模式
     */
    private void modifyTabPageName(List<DynamicObject> evalObjList, String evalObjType, String responseMode) {
        // Object mode names the static first tab after the first object, using the person name for
        // type "10" and the org name otherwise. Indicator mode uses the localized indicator label
        // followed by 1.
        String name;
        if (HRStringUtils.equals(responseMode, "1")) {
            if (HRStringUtils.equals(evalObjType, "10")) {
                name = evalObjList.get(0).getString("pername");
            } else {
                name = evalObjList.get(0).getString("orgname");
            }
        } else {
            name = ResManager.loadKDString("指标", "EvaLonLineMobEditPlugin_0", "sihc-soeem-formplugin", new Object[0]);
            name += 1;
        }

        // The text is keyed by the current language tag with "-" replaced by "_", for example
        // "zh-CN" becomes "zh_CN", and is pushed as metadata to "tabpageap_0".
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> conMap = new HashMap<>(1);
        String langTag = Lang.get().getLangTag();
        String replace = langTag.replace("-", "_");
        conMap.put(replace, name);
        map.put("text", conMap);
        this.getView().updateControlMetadata("tabpageap_0", map);
    }

    /**
     * 动态创建页签
     *
     * @param evalObjList
     *            被评价对象
     * @param indList
     *            指标
     * @param evalObjType
     *            被评价对象类型
     * @param responseMode
     *            反馈模式
     */
    private void creatTabPage(List<DynamicObject> evalObjList, List<Pair<String, List<DynamicObject>>> indList,
        String evalObjType, String responseMode) {
        // The static "tabpageap_0" covers element 0, so created tabs start at index 1. Each key is
        // "evatabpage_<id>_<index>", for example object 900 at index 2 gives "evatabpage_900_2",
        // which tabSelected splits to recover 900.
        Tab tab = this.getControl("tabap");
        List<Map<String, Object>> items = new ArrayList<>();
        List<String> tabPageIds = new ArrayList<>(16);
        tabPageIds.add("tabpageap_0");
        if (HRStringUtils.equals(responseMode, "1")) {
            for (int num = 1; num < evalObjList.size(); num++) {
                TabPageAp tabPageAp = new TabPageAp();
                String tabPageId = "evatabpage_" + evalObjList.get(num).getLong("id") + "_" + num;
                tabPageAp.setKey(tabPageId);
                tabPageIds.add(tabPageId);
                if (HRStringUtils.equals(evalObjType, "10")) {
                    tabPageAp.setName(new LocaleString(evalObjList.get(num).getString("pername")));
                } else {
                    tabPageAp.setName(new LocaleString(evalObjList.get(num).getString("orgname")));
                }
                // Besides the generated control map, the TabPageAp itself is stored under its key
                // before the map is added to the tab.
                Map<String, Object> tabPageMap = tabPageAp.createControl();
                tabPageMap.put(tabPageId, tabPageAp);
                items.add(tabPageMap);
            }
        } else {
            // Groups are flattened in order, so tab numbering runs across groups. Each tab is
            // named with the indicator label and index+1, so index 1 becomes number 2.
            List<DynamicObject> pairDynList = new ArrayList<>(16);
            for (Pair<String, List<DynamicObject>> pair : indList) {
                pairDynList.addAll(pair.getValue());
            }
            for (int num = 1; num < pairDynList.size(); num++) {
                TabPageAp tabPageAp = new TabPageAp();

                String tabPageId = "evatabpage_" + pairDynList.get(num).getLong("id") + "_" + num;
                tabPageAp.setKey(tabPageId);
                tabPageIds.add(tabPageId);
                int seq = num + 1;
                tabPageAp.setName(new LocaleString(ResManager.loadKDString("指标", "EvaLonLineMobEditPlugin_0", "sihc-soeem-formplugin",
                    new Object[0]) + seq));

                Map<String, Object> tabPageMap = tabPageAp.createControl();
                tabPageMap.put(tabPageId, tabPageAp);
                items.add(tabPageMap);
            }
        }
        tab.addControls(items);

        // The ordered tab keys, with the first tab at the front, are cached as JSON for getCurNum
        // and previous/next navigation.
        String tabPageIdStr = SerializationUtils.toJsonString(tabPageIds);
        this.getView().getPageCache().put("cache_tabpageid", tabPageIdStr);
    }

    /**
     * 校验获取参数
     */
    private boolean verifyParameter() {
        // 任务状态校验
        boolean result = LoginEvalInfoServiceHelper.handleTaskStatusValidate(this.getView(), showErrorMsgFun());
        // Checks run in order and stop at the first failure; each one receives showErrorMsgFun to
        // report its message.
        if (!result) {
            return false;
        }
        // 评价人校验，是否为可评价人
        result = LoginEvalInfoServiceHelper.handleEvaluatorValidate(this.getView(), showErrorMsgFun());
        return result;
    }

    /**
     * 校验报错信息处理方法
     *
     * @return BiConsumer
     */
    private BiConsumer<IFormView, String> showErrorMsgFun() {
        // A non-empty message opens "soeem_loginerrorpage_m" inside "errorflex", passes the
        // message as "errorMsg", shows "errorflex" and hides "successflex". An empty message does
        // the reverse. Both branches act on this plugin's view, not on the view argument.
        return (formView, errorMsg) -> {
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                // 构建描述页面显示
                FormShowParameter showParameter = new FormShowParameter();
                // 设置描述元标识
                showParameter.setFormId("soeem_loginerrorpage_m");
                // 设置页面打开形式
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                // 设置该控件标识以指定页面应该显示在哪个控件里
                showParameter.getOpenStyle().setTargetKey("errorflex");
                // 将错误信息传递至描述页面
                showParameter.setCustomParam("errorMsg", errorMsg);
                // 弹出页面
                this.getView().showForm(showParameter);
                this.getView().setVisible(Boolean.TRUE, new String[] { "errorflex" });
                this.getView().setVisible(Boolean.FALSE, new String[] { "successflex" });
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] { "errorflex" });
                this.getView().setVisible(Boolean.TRUE, new String[] { "successflex" });
            }
        };
    }

}
