/*
 * Builds the mobile preview of one evaluation task's content when the form's data is first
 * created, filling header fields, toggling panels and opening child forms inside flex containers
 * added at run time. afterCreateNewData reads the task and content ids from the show parameters,
 * loads the task, the content, its indicators and options, then branches on the evaluated object
 * type ("10" for persons, "20" for organizations) and on the response mode. In response mode "1"
 * it shows the first evaluated object's card, one tab per object and one option sub-form per
 * indicator group. In any other mode it shows the first indicator, one tab per indicator and a
 * single sub-form listing the evaluated objects. The private helpers add tab pages and containers
 * and return the FormShowParameter that the caller passes to showForm.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.task.mob;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalTempViewHelper;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description:评估任务预览面板-移动端
 */
public class EvalTaskViewMobPlugin extends AbstractFormPlugin  implements EvalPreviewConstants {
    /**
     * Per-instance services: the form service fills the task header and preview buttons and
     * decides whether a total score is shown; the task domain service resolves the evaluator type.
     */
    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();
    private final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();
    /**
     * Shared by every instance of this plugin; used to load the content and its indicator groups.
     */
    private static final EvalViewDomainServiceImpl EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();

    /**
     * Runs once per new form data; every early return leaves the page with only what was set
     * before it, so the order of the null checks decides how much of the preview appears.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {

        // The custom parameter is cast straight to long, so the opener must pass a numeric
        // "evalTaskId"; the same value is read again below for the content lookup.
        long pkId = (long) this.getView().getFormShowParameter().getCustomParam("evalTaskId");
        DynamicObject evalTask = new EvalTempViewHelper().queryTaskById(pkId);
        if (evalTask == null) {
            return;
        }

        // Both values are compared as strings: responseMode "1" selects the per-object layout, and
        // allow "1" enables the extra button.
        String responseMode = evalTask.getString("responsemode");
        String allow = evalTask.getString("allow");

        if (HRStringUtils.equals("1",allow)){
            this.getView().setVisible(true,"absbutton");
        } else {
            this.getView().setVisible(false,"absbutton");
        }
        // The task header is filled before the content lookup, so it still shows when the content
        // is missing and the method returns below.
        EVAL_VIEW_FORM_SERVICE.setEvalTaskInfo(this.getView(), evalTask);
        long evalTaskId = (long) this.getView().getFormShowParameter().getCustomParam("evalTaskId");
        long evalContentId = (long) this.getView().getFormShowParameter().getCustomParam("contentId");
        // The content is looked up by the pair of task id and content id; without it there is
        // nothing to preview, so the method stops here.
        DynamicObject content = EVAL_VIEW_DOMAIN_SERVICE.getEvalContentById(evalTaskId, evalContentId);
        if (content == null) {
            return;
        }
        Label nameLabel = (Label) this.getControl("label");
        nameLabel.setText(content.getString("contentname"));
        EvalTempViewHelper evalTempViewHelper = new EvalTempViewHelper();
        // 按指标组ID分组的评价指标，0L 为未分组指标
        Map<Long, List<DynamicObject>> indicatorMap = evalTempViewHelper.getTaskIndicatorMap(content);
        // Pairs of group name and the indicators in that group; in response mode "1" each pair
        // becomes its own child form.
        List<Pair<String, List<DynamicObject>>> indList = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(content);
        // Options keyed by indicator id; the whole map goes to each group form, while the
        // indicator layout sends only the list for the chosen indicator.
        Map<Long, List<DynamicObject>> optionMap = evalTempViewHelper.getTaskOptionMap(content);
        DynamicObjectCollection discontent = content.getDynamicObjectCollection("discontent");
        // The "identifying" keys of the configured display items; they decide which info fields
        // are shown and are also handed to the multi-object form.
        List<String> discontentNameList = discontent.stream().map(con -> con.getString("fbasedataid.identifying")).collect(Collectors.toList());
        String evalObjType = content.getString("evaledobjtype");
        // Number of decimal places used whenever a score or numeric range is shown; values are
        // truncated with DOWN rounding, not rounded.
        int scoreAccuracy = content.getInt("scoreaccuracy");


        // 评价人类型
        long contentId = (long) this.getView().getFormShowParameter().getCustomParam("contentId");
        // Without an evaluator type the rest of the layout is skipped, so only the header and
        // content name remain filled.
        EvaluatorTypeEnum evaluatorEnum = EVAL_TASK_DOMAIN_SERVICE.getEvaluatorTypeEnumByTask(pkId, contentId);
        if (evaluatorEnum == null) {
            return;
        }
        // The evaluator type code is kept in the page cache so later requests on the same page can
        // read it without querying again.
        this.getView().getPageCache().put("cache_evaluatorenum", evaluatorEnum.getCode());
        EVAL_VIEW_FORM_SERVICE.setPreviewButtonCommon(this.getView(),responseMode,allow);
        // Every person info field key; after the displayed ones are removed, the rest are hidden
        // one by one.
        List<String> personAllContent = new ArrayList<>(10);
        personAllContent.add("pernumber");
        personAllContent.add("pername");
        personAllContent.add("gender");
        personAllContent.add("birthday");
        personAllContent.add("age");
        personAllContent.add("percompany");
        personAllContent.add("peradminorg");
        personAllContent.add("perposition");
        personAllContent.add("perstdpos");
        personAllContent.add("perjob");
        personAllContent.add("cadrecategory");
        // Every organization info field key, handled the same way as the person list.
        List<String> orgAllContent = new ArrayList<>(10);
        orgAllContent.add("orgnumber");
        orgAllContent.add("orgname");
        orgAllContent.add("parmanageorg");
        orgAllContent.add("subcompany");

        // Only "10" and "20" are handled; any other evaluated object type leaves the panels as
        // they were set above.
        switch (evalObjType) {
            case "10":
                // 剔除需要显示的内容，剩余字段将被隐藏
                personAllContent.removeAll(discontentNameList);
                // Per-object layout: the person card is shown and the indicator and organization
                // panels are hidden.
                if (HRStringUtils.equals(responseMode,"1")){
                    this.getView().setVisible(true,"perinfoflex");
                    this.getView().setVisible(false,"orginfoflex","indinfoflex","indeva");

                    // Sorted by seq so the first card and the tab order follow the configured
                    // sequence rather than storage order.
                    DynamicObjectCollection perSubEntry = content.getDynamicObjectCollection("objinfopersubentry").stream().sorted(Comparator.comparing(dyn -> dyn.getLong("seq"))).collect(Collectors.toCollection(DynamicObjectCollection::new));

                    // When the total is shown it starts at zero with the configured precision,
                    // e.g. scoreAccuracy 2 gives "0.00" followed by the localized score unit.
                    boolean isTotalShow = EVAL_VIEW_FORM_SERVICE.isPerTotalShow(responseMode, content.getString("indicatorevaltype"));
                    if (!isTotalShow) {
                        this.getView().setVisible(false,"perscore");
                    } else {
                        getModel().setValue("perscore",new BigDecimal(0).setScale(scoreAccuracy, RoundingMode.DOWN) + ResManager.loadKDString("分", "EvalViewFormService_16", "hrmp-bes-business"));
                    }

                    Label label = (Label) this.getControl("descnum");
                    label.setText(ResManager.loadKDString("评价人数","EvalTempViewMulPlugin_8","sihc-soeem-formplugin"));
                    // The counter starts at 1 of the number of evaluated persons; with no persons
                    // it reads 1 of 0.
                    getModel().setValue("totalnum",perSubEntry.size());
                    getModel().setValue("curnum","1");

                    // Only the first person's card is filled; with an empty list no fields are
                    // filled, and the unselected fields are not hidden either.
                    if (perSubEntry.size() > 0) {
                        DynamicObject perSub = perSubEntry.get(0);
                        List<String> perInfo = new ArrayList<>(10);
                        // 设置人员基本信息
                        for (String contentName : PERALLINFO) {
                            if (discontentNameList.contains(contentName)) {
                                String text = "";
                                // The birthday is formatted as yyyy-MM-dd; a null date leaves the
                                // text empty so no value is set.
                                if (HRStringUtils.equals("birthday",contentName)){
                                    if (perSub.getDate("birthday") != null){
                                        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
                                        text = sdf.format(perSub.getDate("birthday"));
                                    }
                                } else {
                                    text = perSub.getString(contentName);
                                }
                                if (!HRStringUtils.isEmpty(text)){
                                    getModel().setValue(contentName + "card",text);
                                    if(Arrays.asList(PERINFO).contains(contentName)) {
                                        // An age of "0" is still put on the card but left out of
                                        // the summary line.
                                        if (HRStringUtils.equals("age",contentName)){
                                            if(!HRStringUtils.equals(text,"0")){
                                                perInfo.add(text);
                                            }
                                        } else{
                                            perInfo.add(text);
                                        }
                                    }
                                }
                                // A displayed field is made visible even when its value is empty.
                                this.getView().setVisible(true,contentName);
                            }
                        }
                        // Summary values are joined with " | ", e.g. a name, "35" and a position
                        // give "name | 35 | position".
                        String textShow = String.join(" | ",perInfo);
                        getModel().setValue("perinfos",textShow);
                        // Holds only the field keys not chosen for display, because the displayed
                        // ones were removed at the start of this case.
                        for (String perContent : personAllContent) {
                            this.getView().setVisible(false,perContent);
                        }
                        // 设置头像
                        String  personHeadImage = perSub.getString("headsculpture");
                        if (!HRStringUtils.isEmpty(personHeadImage)) {
                            personHeadImage = HRImageUrlUtil.getImageFullUrl(personHeadImage);
                            getModel().setValue("headsculpture", personHeadImage);
                        }
                    }
                    // One tab page per sorted person, titled with the person's name.
                    creatTabPage(perSubEntry,evalObjType);
                    // Each group gets its own container key child0, child1, …, so every group form
                    // opens in a separate panel under "groupflex".
                    for (int indIndex = 0; indIndex < indList.size(); indIndex++) {
                        FormShowParameter showParameter = createOptionComp("child" + indIndex, "groupflex",
                                indList.get(indIndex).getKey(), indList.get(indIndex).getValue(),
                                optionMap, scoreAccuracy);
                        this.getView().showForm(showParameter);
                    }

                }else{
                    // Per-indicator layout: the indicator panel and evaluation area are shown, the
                    // person and organization cards are hidden.
                    this.getView().setVisible(true,"indinfoflex","indeva");
                    this.getView().setVisible(false,"orginfoflex","perinfoflex");

                    // Groups are ordered by their position within an area so the first indicator
                    // found follows the configured group order.
                    DynamicObjectCollection groupEntity = content.getDynamicObjectCollection("groupsubentry").stream().sorted(Comparator.comparingInt(group -> group.getInt("groupareaseq"))).collect(Collectors.toCollection(DynamicObjectCollection::new));

                    // isSetValue turns true once the first indicator has been written to the card;
                    // indicatorSize counts all indicators across areas and becomes the tab count.
                    boolean isSetValue = false;
                    int indicatorSize = 0;
                    DynamicObject indicator = null;
                    // Areas are walked in seq order; within each area its grouped indicators are
                    // counted before its ungrouped ones.
                    List<DynamicObject> areaList = content.getDynamicObjectCollection("areasubentry").stream().sorted(Comparator.comparing(area -> area.getInt("seq"))).collect(Collectors.toList());
                    for (int areaIndex = 0; areaIndex < areaList.size(); areaIndex++) {
                        String areaCode = areaList.get(areaIndex).getString("acode");
                        for (int index = 0; index < groupEntity.size(); index++) {
                            Long groupId = groupEntity.get(index).getLong("id");
                            if (HRStringUtils.equals(groupEntity.get(index).getString("groupareacode"), areaCode)){
                                // A group with no entry in the indicator map contributes nothing
                                // to the count and cannot supply the first indicator.
                                if (indicatorMap.get(groupId) != null) {
                                    indicatorSize = indicatorSize  + indicatorMap.get(groupId).size();
                                }
                                // The first group, in area then group order, that has at least one
                                // indicator supplies the indicator shown on the card.
                                if (!isSetValue) {
                                    if (indicatorMap.get(groupId) != null) {
                                        if (indicatorMap.get(groupId).size() > 0) {
                                            isSetValue = true;
                                            indicator = setIndInfoEntity(indicatorMap.get(groupId),groupEntity.get(index).getString("groupname"));
                                        }
                                    }
                                }
                            }
                        }
                        // The ungrouped list is fetched again for each area and filtered by the
                        // current area code below, so each ungrouped indicator is counted only in
                        // the area it belongs to.
                        List<DynamicObject> noGroupIndicator = indicatorMap.get(0L);
                        if (noGroupIndicator != null) {
                            // 未分组指标
                            DynamicObjectCollection areaEntity = content.getDynamicObjectCollection("areasubentry");
                            String aCode = "";
                            // The general-evaluation area is found by comparing the area name with
                            // the localized label; if several match, the last one wins, and if
                            // none matches the code stays empty.
                            for (DynamicObject area : areaEntity) {
                                if (HRStringUtils.equals(area.getString("areaname"),ResManager.loadKDString("总评区","EvalTempViewGroupPlugin_0","sihc-soeem-formplugin"))){
                                    aCode = area.getString("acode");
                                }
                            }
                            String finalACode = aCode;

                            // partitioningBy always yields both the true and the false list, so
                            // neither get below returns null.
                            Map<Boolean, List<DynamicObject>> checkedGroupMap = noGroupIndicator
                                    .stream().collect(Collectors.partitioningBy(entry -> finalACode.equals(entry.getString("areacode"))));
                            List<DynamicObject> genGroup = checkedGroupMap.get(true);
                            // The partition keeps only indicators in the general-evaluation area,
                            // and this filter keeps only those in the current area, so the list is
                            // non-empty only while that area is being processed.
                            genGroup = genGroup.stream().filter(item -> item.getString("areacode").equals(areaCode)).collect(Collectors.toList());
                            List<DynamicObject> noGenGroup = checkedGroupMap.get(false);
                            noGenGroup = noGenGroup.stream().filter(item -> item.getString("areacode").equals(areaCode)).collect(Collectors.toList());
                            // E.g. area A holds a group with 2 indicators and area B holds 1
                            // ungrouped indicator: the total becomes 3 and the first indicator
                            // comes from A's group.
                            indicatorSize = indicatorSize + genGroup.size() + noGenGroup.size();
                            // If neither grouped nor ungrouped indicators set the card earlier,
                            // ordinary ungrouped indicators take priority over general-evaluation
                            // ones; they are shown without a group label.
                            if (noGenGroup.size() > 0) {
                                if (!isSetValue) {
                                    isSetValue = true;
                                    indicator = setIndInfoEntity(noGenGroup,"");
                                }
                            }
                            if (genGroup.size() > 0) {
                                if (!isSetValue) {
                                    isSetValue = true;
                                    indicator = setIndInfoEntity(genGroup,ResManager.loadKDString("总体评价","EvalTempViewGroupPlugin_1","sihc-soeem-formplugin"));
                                }
                            }
                        }
                    }

                    Label label = (Label) this.getControl("descnum");
                    label.setText(ResManager.loadKDString("评价指标数","EvalTempViewMulPlugin_9","sihc-soeem-formplugin"));
                    // Counter reads 1 of the total indicator count; with no indicators it reads 1
                    // of 0 and no sub-form is opened.
                    getModel().setValue("totalnum",indicatorSize);
                    getModel().setValue("curnum","1");

                    if (indicator != null){
                        // Type "C" is the numeric type; its range is shown truncated, e.g. minimum
                        // 0 and maximum 100 with scoreAccuracy 1 gives "（0.0 - 100.0）" in the
                        // first row of numvalue.
                        if (HRStringUtils.equals(indicator.getString("indicatortype"),"C")){
                            BigDecimal minimum = indicator.getBigDecimal("minimum").setScale(scoreAccuracy, BigDecimal.ROUND_DOWN);
                            BigDecimal maximum = indicator.getBigDecimal("maximum").setScale(scoreAccuracy, BigDecimal.ROUND_DOWN);;

                            String text = "（" + minimum + " - " + maximum +"）";
                            this.getView().getModel().setValue("numvalue",text,0);
                        }
                        // Persons are sorted by seq here as well, so the sub-form lists them in
                        // the same order as in the per-object layout.
                        DynamicObjectCollection subEntry = content.getDynamicObjectCollection("objinfopersubentry").stream().sorted(Comparator.comparing(dyn -> dyn.getLong("seq"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
                        this.getView().showForm(createMulComp(subEntry, indicator, optionMap.get(indicator.getLong("id")), scoreAccuracy, content.getString("evaledobjtype"), discontentNameList));
                    }
                    // Tabs are named by indicator number rather than by object, one per counted
                    // indicator.
                    creatTabIndPage(indicatorSize);
                }
                break;
            // Organization objects; this case mirrors the person case, with organization fields
            // and labels.
            case "20":
                orgAllContent.removeAll(discontentNameList);
                if (HRStringUtils.equals(responseMode,"1")){
                    this.getView().setVisible(true,"orginfoflex");
                    this.getView().setVisible(false,"indinfoflex","perinfoflex","indeva");


                    boolean isTotalShow = EVAL_VIEW_FORM_SERVICE.isPerTotalShow(responseMode, content.getString("indicatorevaltype"));
                    if (!isTotalShow) {
                        this.getView().setVisible(false,"orgscore");
                    } else {
                        getModel().setValue("orgscore",new BigDecimal(0).setScale(scoreAccuracy, RoundingMode.DOWN) + ResManager.loadKDString("分", "EvalViewFormService_16", "hrmp-bes-business"));
                    }

                    // Unlike the person entries, organization entries are used in stored order,
                    // both for the first card and for the tabs.
                    DynamicObjectCollection orgSubEntry = content.getDynamicObjectCollection("objinfoorgsubentry");

                    Label label = (Label) this.getControl("descnum");
                    label.setText(ResManager.loadKDString("评价组织数","EvalTempViewMulPlugin_10","sihc-soeem-formplugin"));
                    getModel().setValue("totalnum",orgSubEntry.size());
                    getModel().setValue("curnum","1");

                    // Tabs are added before the card is filled; the two steps write to separate
                    // controls, so their order has no effect on the result.
                    creatTabPage(orgSubEntry,evalObjType);
                    if (orgSubEntry.size() > 0) {
                        DynamicObject orgSub = orgSubEntry.get(0);
                        List<String> orgInfo = new ArrayList<>(10);
                        // 设置组织基本信息
                        for (String contentName : ORGALLINFO) {
                            if (discontentNameList.contains(contentName)) {
                                String text = orgSub.getString(contentName);
                                if (!HRStringUtils.isEmpty(text)){
                                    getModel().setValue(contentName + "card",text);
                                    if(Arrays.asList(ORGINFO).contains(contentName)) {
                                        // Each summary item carries its own caption: the parent
                                        // organization field gets the parent-org caption, and
                                        // every other ORGINFO field gets the company caption.
                                        StringBuilder labText = new StringBuilder();
                                        if ("parmanageorg".equals(contentName)){
                                            labText.append(ResManager.loadKDString("上级行政组织：", "EvalViewFormService_11", "hrmp-bes-business"));
                                        }else {
                                            labText.append(ResManager.loadKDString("所属公司：", "EvalViewFormService_13", "hrmp-bes-business"));

                                        }
                                        labText.append(text);
                                        orgInfo.add(labText.toString());
                                    }
                                }
                                this.getView().setVisible(true,contentName);
                            }
                        }
                        String text = String.join(" | ",orgInfo);
                        getModel().setValue("orginfos",text);
                        // Fields not chosen for display are hidden, but only when at least one
                        // organization exists.
                        for (String orgContent : orgAllContent) {
                            this.getView().setVisible(false,orgContent);
                        }
                    }

                    // Same per-group child forms as the person case, with container keys child0,
                    // child1, ….
                    for (int indIndex = 0; indIndex < indList.size(); indIndex++) {
                        FormShowParameter showParameter = createOptionComp("child" + indIndex, "groupflex",
                                indList.get(indIndex).getKey(), indList.get(indIndex).getValue(),
                                optionMap, scoreAccuracy);
                        this.getView().showForm(showParameter);
                    }
                } else{
                    // Per-indicator layout for organizations; the counting and first-indicator
                    // rules match the person branch.
                    this.getView().setVisible(true,"indinfoflex","indeva");
                    this.getView().setVisible(false,"orginfoflex","perinfoflex");

                    DynamicObjectCollection groupEntity = content.getDynamicObjectCollection("groupsubentry").stream().sorted(Comparator.comparingInt(group -> group.getInt("groupareaseq"))).collect(Collectors.toCollection(DynamicObjectCollection::new));

                    boolean isSetValue = false;
                    int indicatorSize = 0;
                    DynamicObject indicator = null;
                    List<DynamicObject> areaList = content.getDynamicObjectCollection("areasubentry").stream().sorted(Comparator.comparing(area -> area.getInt("seq"))).collect(Collectors.toList());
                    for (int areaIndex = 0; areaIndex < areaList.size(); areaIndex++) {
                        String areaCode = areaList.get(areaIndex).getString("acode");
                        for (int index = 0; index < groupEntity.size(); index++) {
                            Long groupId = groupEntity.get(index).getLong("id");
                            if (HRStringUtils.equals(groupEntity.get(index).getString("groupareacode"), areaCode)){
                                if (indicatorMap.get(groupId) != null) {
                                    indicatorSize = indicatorSize  + indicatorMap.get(groupId).size();
                                }
                                if (!isSetValue) {
                                    if (indicatorMap.get(groupId) != null) {
                                        if (indicatorMap.get(groupId).size() > 0) {
                                            isSetValue = true;
                                            indicator = setIndInfoEntity(indicatorMap.get(groupId),groupEntity.get(index).getString("groupname"));
                                        }
                                    }
                                }
                            }
                        }
                        List<DynamicObject> noGroupIndicator = indicatorMap.get(0L);
                        if (noGroupIndicator != null) {
                            // 未分组指标
                            DynamicObjectCollection areaEntity = content.getDynamicObjectCollection("areasubentry");
                            String aCode = "";
                            for (DynamicObject area : areaEntity) {
                                if (HRStringUtils.equals(area.getString("areaname"),ResManager.loadKDString("总评区","EvalTempViewGroupPlugin_0","sihc-soeem-formplugin"))){
                                    aCode = area.getString("acode");
                                }
                            }
                            String finalACode = aCode;

                            // Splits the ungrouped indicators into those in the general-evaluation
                            // area and the rest, then narrows each list to the current area.
                            Map<Boolean, List<DynamicObject>> checkedGroupMap = noGroupIndicator
                                    .stream().collect(Collectors.partitioningBy(entry -> finalACode.equals(entry.getString("areacode"))));
                            List<DynamicObject> genGroup = checkedGroupMap.get(true);
                            genGroup = genGroup.stream().filter(item -> item.getString("areacode").equals(areaCode)).collect(Collectors.toList());
                            List<DynamicObject> noGenGroup = checkedGroupMap.get(false);
                            noGenGroup = noGenGroup.stream().filter(item -> item.getString("areacode").equals(areaCode)).collect(Collectors.toList());
                            indicatorSize = indicatorSize + genGroup.size() + noGenGroup.size();
                            if (noGenGroup.size() > 0) {
                                if (!isSetValue) {
                                    isSetValue = true;
                                    indicator = setIndInfoEntity(noGenGroup,"");
                                }
                            }
                            if (genGroup.size() > 0) {
                                if (!isSetValue) {
                                    isSetValue = true;
                                    indicator = setIndInfoEntity(genGroup,ResManager.loadKDString("总体评价","EvalTempViewGroupPlugin_1","sihc-soeem-formplugin"));
                                }
                            }
                        }
                    }

                    Label label = (Label) this.getControl("descnum");
                    label.setText(ResManager.loadKDString("评价指标数","EvalTempViewMulPlugin_9","sihc-soeem-formplugin"));
                    getModel().setValue("totalnum",indicatorSize);
                    getModel().setValue("curnum","1");

                    if (indicator != null){
                        if (HRStringUtils.equals(indicator.getString("indicatortype"),"C")){
                            BigDecimal minimum = indicator.getBigDecimal("minimum").setScale(scoreAccuracy, BigDecimal.ROUND_DOWN);
                            BigDecimal maximum = indicator.getBigDecimal("maximum").setScale(scoreAccuracy, BigDecimal.ROUND_DOWN);;

                            String text = "（" + minimum + " - " + maximum +"）";
                            this.getView().getModel().setValue("numvalue",text,0);
                        }
                        // Organizations are passed in stored order; the "evaledobjtype" value
                        // tells the sub-form which kind of object it lists.
                        DynamicObjectCollection subEntry = content.getDynamicObjectCollection("objinfoorgsubentry");
                        this.getView().showForm(createMulComp(subEntry, indicator, optionMap.get(indicator.getLong("id")), scoreAccuracy, content.getString("evaledobjtype"), discontentNameList));
                    }
                    creatTabIndPage(indicatorSize);
                }
                break;
        }
    }

    /**
     * Adds an empty flex panel keyed nodeKey to the parent container and returns show parameters
     * that open the group option form inside it; the caller must call showForm.
     */
    private FormShowParameter createOptionComp(String nodeKey, String parentNodeKey, String groupName, List<DynamicObject> indicatorList,
            Map<Long, List<DynamicObject>> optionMap, int scoreAccuracy) {
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey(nodeKey);
        // Not lazy and with no grow or shrink, so the panel is created at once and keeps its
        // content size inside the parent flex.
        flex.setLazyLoad(false);
        flex.setGrow(0);
        flex.setShrink(0);
        Container parentFlexNode = (Container) this.getControl(parentNodeKey);
        // The container has to be in the parent before showForm, because the open style below
        // targets it by key.
        parentFlexNode.addControls(Collections.singletonList(flex.createControl()));
        // 评价 填写页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soeem_evaltaskview_direm");
        showParameter.setCustomParam("groupname", groupName);
        // The list and the option map are passed as base64 strings because custom parameters carry
        // serialized values; the child form has to deserialize them.
        showParameter.setCustomParam("indicatorlist", SerializationUtils.serializeToBase64(indicatorList));
        showParameter.setCustomParam("scoreaccuracy", scoreAccuracy);
        showParameter.setCustomParam("optionmap", SerializationUtils.serializeToBase64(optionMap));
        // InContainer with the new panel key embeds the child form in this page instead of opening
        // a separate window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(flex.getKey());
        return showParameter;
    }

    /**
     * Builds the single multi-object form for one indicator: the objects to evaluate, the
     * indicator, its options, the precision, the object type and the display field keys.
     */
    private FormShowParameter createMulComp(DynamicObjectCollection subEntry, DynamicObject indicator, List<DynamicObject> option,
            int scoreAccuracy, String type, List<String> discontentNameList) {
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey("child");
        flex.setLazyLoad(false);
        flex.setGrow(0);
        flex.setShrink(0);
        Container parentFlexNode = (Container) this.getControl("groupflex");
        // The old "child" panel is removed first, so a second call replaces the embedded form
        // instead of adding a second panel with the same key.
        parentFlexNode.deleteControls("child");
        parentFlexNode.addControls(Collections.singletonList(flex.createControl()));
        // 评价 填写页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soeem_evaltaskview_mulm");
        showParameter.setCustomParam("indicator", SerializationUtils.serializeToBase64(indicator));
        showParameter.setCustomParam("subentry", SerializationUtils.serializeToBase64(subEntry));
        showParameter.setCustomParam("type", type);
        showParameter.setCustomParam("scoreaccuracy", scoreAccuracy);
        showParameter.setCustomParam("option", SerializationUtils.serializeToBase64(option));
        showParameter.setCustomParam("discontent", SerializationUtils.serializeToBase64(discontentNameList));

        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(flex.getKey());
        return showParameter;
    }
    /**
     * Writes the first indicator of the given list onto the indicator card and returns it; the
     * parameter is a list despite its name, and callers pass only non-empty lists.
     */
    private DynamicObject setIndInfoEntity(List<DynamicObject> indicatorMap,String groupName){
        // Always the first element, so the card shows the indicator the list ordering puts first.
        DynamicObject indicator = indicatorMap.get(0);
        // The number is fixed at "1." because the card only ever shows the first indicator.
        this.getModel().setValue("num","1.");
        this.getModel().setValue("name",indicator.getString("indicatorname"));
        String indicatorType = indicator.getString("indicatortype");
        // A blank group name hides the group text instead of showing an empty label.
        if (!HRStringUtils.isBlank(groupName)) {
            this.getModel().setValue("textgroup",groupName);
        } else {
            this.getView().setVisible(false,"textgroup");
        }
        // Types A to D map to single choice, multiple choice, numeric and short answer labels; any
        // other type leaves the type field unchanged.
        switch (indicatorType){
            case "A":
                this.getModel().setValue("type",ResManager.loadKDString("【单选】","EvalTempViewMulPlugin_0", "sihc-soeem-formplugin"));
                break;
            case "B":
                this.getModel().setValue("type",ResManager.loadKDString("【多选】","EvalTempViewMulPlugin_1","sihc-soeem-formplugin"));
                break;
            case "C":
                this.getModel().setValue("type",ResManager.loadKDString("【数值】","EvalTempViewMulPlugin_2","sihc-soeem-formplugin"));
                break;
            case "D":
                this.getModel().setValue("type",ResManager.loadKDString("【简答】","EvalTempViewMulPlugin_3","sihc-soeem-formplugin"));
                break;
        }
        if (!HRStringUtils.isBlank(indicator.getString("indicatordescription"))){
            this.getModel().setValue("desc",indicator.getString("indicatordescription"));
        } else {
            this.getView().setVisible(false,"desc");
        }
        // The required marker is shown or hidden explicitly both ways, so it matches the indicator
        // whatever its initial state.
        boolean isRequired = indicator.getBoolean("isrequired");
        if (isRequired){
            this.getView().setVisible(true,"must");
        } else {
            this.getView().setVisible(false,"must");
        }
        return indicator;
    }

    /**
     * Adds one tab page per evaluated object to "tabap", keyed evatabpage0, evatabpage1, … by list
     * position.
     */
    private void creatTabPage(DynamicObjectCollection evalObjList,String evalObjType){
        Tab tab = (Tab) this.getControl("tabap");
        List<Map<String, Object>> items = new ArrayList<>(10);
        for (int num = 0; num < evalObjList.size(); num++){
            TabPageAp tabPageAp = new TabPageAp();
            String tabPageId = "evatabpage" + num;
            tabPageAp.setKey(tabPageId);
            // Person objects ("10") are titled by person name; any other type uses the
            // organization name.
            if (HRStringUtils.equals(evalObjType,"10")){
                tabPageAp.setName(new LocaleString(evalObjList.get(num).getString("pername")));
            }else {
                tabPageAp.setName(new LocaleString(evalObjList.get(num).getString("orgname")));
            }
            Map<String, Object> tabPageMap = tabPageAp.createControl();
            // Besides the generated control description, each map also holds the TabPageAp itself
            // under the page key.
            tabPageMap.put(tabPageId,tabPageAp);
            items.add(tabPageMap);
        }
        tab.addControls(items);
    }

    /**
     * Adds size tab pages to "tabap" using the same evatabpage key scheme; only one of the two tab
     * builders runs per load, so the keys do not clash.
     */
    private void creatTabIndPage(int size){
        Tab tab = (Tab) this.getControl("tabap");
        List<Map<String, Object>> items = new ArrayList<>(10);
        for (int num = 0; num < size; num++){
            TabPageAp tabPageAp = new TabPageAp();
            String tabPageId = "evatabpage" + num;
            tabPageAp.setKey(tabPageId);
            int seq = num+1;
            // Tab titles are numbered from 1, e.g. size 3 gives the indicator label followed by 1,
            // 2 and 3.
            tabPageAp.setName(new LocaleString(ResManager.loadKDString("指标", "EvaLonLineMobEditPlugin_0","sihc-soeem-formplugin") + seq));
            Map<String, Object> tabPageMap = tabPageAp.createControl();
            tabPageMap.put(tabPageId,tabPageAp);
            items.add(tabPageMap);
        }
        tab.addControls(items);
    }
}
