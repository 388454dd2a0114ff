/*
 * These default methods let a form plugin keep a content entry's evaluator-subject sub-entry
 * (evaluatorrealsubentry) in step with its evaluated objects and show it in a grid. Type code "10"
 * selects person objects and the entryentity grid; "20" selects organization objects and the
 * entryentityorg grid. renderEvaluatorInfoEntry calls refreshEvaluatorModel, which rebuilds the
 * sub-entry as every object paired with every distinct evaluation body, reusing earlier rows by
 * key, and then prunes outsider rows no longer referenced. renderEvaluatorInfoEntryPer and
 * renderEvaluatorInfoEntryOrg, like the tail of setEvaluatorBody, write those rows into the grid
 * through a TableValueSetter, with setEvaluatorValue and appendEvaluatorName building the
 * evaluator display text. showSetEvaluatorBody/setEvaluatorBody and
 * showSetEvaluatorMsg/setEvaluatorMsg are modal round trips that edit the same content entry in
 * place and then refresh the parent view.
 */
package kd.sihc.soeem.formplugin.web.task.evolor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: EvaluatorRealCommonPlugin. 考评主体信息的公共处理
 */
public interface EvaluatorRealCommonPlugin {

    /**
     * Interface fields are implicitly public static final, so this logger and the codes below are
     * shared by every implementing plugin.
     */
    Log log = LogFactory.getLog(EvaluatorRealCommonPlugin.class);
    /**
     * Each pair uses "10" and "20", the same codes the methods compare as literals for person and
     * organization.
     */
    String SPECIFICEVALUATOR_YES = "10";
    String SPECIFICEVALUATOR_NO = "20";
    String EVALMAINBODY_YES = "10";
    String EVALMAINBODY_NO = "20";
    String EVALEDOBJTYPE_PER = "10";
    String EVALEDOBJTYPE_ORG = "20";

    /**
     * 渲染考评主体实体.
     *
     * @param view 父视图
     * @param model 数据模型
     * @param contentEntry 考评内容
     * @param evaluatorRealSubEntry 考评主体实体
     * @param isDeleteRealOutsiderSubEntry 是否删除外部考评主体实体
     */
    default void renderEvaluatorInfoEntry(IFormView view, AbstractFormDataModel model, DynamicObject contentEntry, final DynamicObjectCollection evaluatorRealSubEntry, boolean isDeleteRealOutsiderSubEntry) {
        // The type code picks which object sub-entry drives the rebuild; for any value other than
        // "10" or "20" neither branch runs, so the evaluator and outsider sub-entries are left as
        // they are.
        final String evaledObjType = contentEntry.getString("evaledobjtype");
        if (HRStringUtils.equals(evaledObjType, "10")) {
            final DynamicObjectCollection objInfoPerSubEntry = contentEntry.getDynamicObjectCollection("objinfopersubentry");
            // The same flag is passed on to refreshEvaluatorModel, which prunes outsider rows only
            // when the flag is false, so emptying them here and pruning there never both happen.
            if (isDeleteRealOutsiderSubEntry) {
                final DynamicObjectCollection realOutsiderSubEntry = contentEntry.getDynamicObjectCollection("realoutsidersubentry");
                realOutsiderSubEntry.clear();
                contentEntry.set("realoutsidersubentry", realOutsiderSubEntry);
            }

            //渲染人员考评组件
            log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis1: {}", System.currentTimeMillis());
            // The log calls around this call record timestamps so the cost of the rebuild can be
            // read from the log.
            this.refreshEvaluatorModel(view, contentEntry, objInfoPerSubEntry, evaluatorRealSubEntry, evaledObjType, isDeleteRealOutsiderSubEntry);
            log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis2: {}", System.currentTimeMillis());
        }
        if (HRStringUtils.equals(evaledObjType, "20")) {
            final DynamicObjectCollection objInfoOrgSubEntry = contentEntry.getDynamicObjectCollection("objinfoorgsubentry");
            if (isDeleteRealOutsiderSubEntry) {
                final DynamicObjectCollection realOutsiderSubEntry = contentEntry.getDynamicObjectCollection("realoutsidersubentry");
                realOutsiderSubEntry.clear();
                contentEntry.set("realoutsidersubentry", realOutsiderSubEntry);
            }

            //渲染组织考评组件
            this.refreshEvaluatorModel(view, contentEntry, objInfoOrgSubEntry, evaluatorRealSubEntry, evaledObjType, isDeleteRealOutsiderSubEntry);
        }
    }

    /**
     * 刷新考评主体实体模型
     *
     * @param view                         父视图
     * @param contentEntry                 考评内容实体
     * @param objInfoSubEntry              考评对象实体
     * @param evaluatorRealSubEntry        考评主体实体
     * @param evaledObjType                考评对象类型('10'人员,'20'组织)
     * @param isDeleteRealOutsiderSubEntry 是否删除外部评价实体
     */
    default void refreshEvaluatorModel(IFormView view, DynamicObject contentEntry, DynamicObjectCollection objInfoSubEntry, DynamicObjectCollection evaluatorRealSubEntry, String evaledObjType, boolean isDeleteRealOutsiderSubEntry) {

        log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis11: {}", System.currentTimeMillis());
        // 编辑项带出时，保留原来的考评主体设置
        final DynamicObjectCollection evaluatorRealSubEntryClone = new DynamicObjectCollection();
        for (DynamicObject evaluatorReal : evaluatorRealSubEntry) {
            final DynamicObject evaluatorRealSubEntryObj = new DynamicObject(evaluatorRealSubEntry.getDynamicObjectType());
            HRDynamicObjectUtils.copy(evaluatorReal, evaluatorRealSubEntryObj);
            evaluatorRealSubEntryObj.set("id", evaluatorReal.get("id"));
            evaluatorRealSubEntryClone.add(evaluatorRealSubEntryObj);
        }
        log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis12: {}", System.currentTimeMillis());
        // Keys have the form objectId_bodyId, for example "101_7" for object 101 with body 7; when
        // two rows share a key the merge function keeps the first.
        final Map<String, DynamicObject> evaledObj2EvaluatorClone = evaluatorRealSubEntryClone.stream().collect(Collectors.toMap(obj -> obj.getString("evaledobj") + "_" + obj.getString("evalbody.id"), temp -> temp, (k1, k2) -> k1));

        // One template row is kept per distinct body id, in first-seen order, and rows without a
        // body are skipped; for bodies 7, 7, 9 and none, entryList holds the first row with 7 and
        // the row with 9.
        final Set<Long> evalBodys = new HashSet<>(16);
        List<DynamicObject> entryList = new ArrayList<>(10);
        if (null != evaluatorRealSubEntry && evaluatorRealSubEntry.size() > 0) {
            for (final DynamicObject entry : evaluatorRealSubEntry) {
                final Long evalBody = entry.getLong("evalbody.id");
                if (Objects.nonNull(entry.get("evalbody.id"))) {
                    if (evalBodys.add(evalBody)) {
                        entryList.add(entry);
                    }
                }
            }
        }
        log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis13: {}", System.currentTimeMillis());
        // The clear comes after entryList was filled; entryList still refers to the removed rows,
        // and their body, weight and description are read from them below.
        if (null != evaluatorRealSubEntry && evaluatorRealSubEntry.size() > 0) {
            evaluatorRealSubEntry.clear();
        }

        // With no body on any row, each object gets exactly one row with no body.
        if (CollectionUtils.isEmpty(entryList)) {
            log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis14: {}", System.currentTimeMillis());
            for (final DynamicObject objInfoSubEntryObj : objInfoSubEntry) {
                final DynamicObject evaluatorRealSubEntryObj;
                // The key ends in the text null, the form string concatenation gives when the
                // snapshot's body id part is null, so a bodiless row saved earlier for this object
                // is reused.
                final String key = objInfoSubEntryObj.get("id") + "_" + null;
                if (evaledObj2EvaluatorClone.containsKey(key)) {
                    evaluatorRealSubEntryObj = evaledObj2EvaluatorClone.get(key);
                } else {
                    // A new row gets a fresh id from ORM.create().genLongId for the collection's
                    // type and carries only the object id and the type code.
                    evaluatorRealSubEntryObj = new DynamicObject(evaluatorRealSubEntry.getDynamicObjectType());
                    evaluatorRealSubEntryObj.set("id", ORM.create().genLongId(evaluatorRealSubEntry.getDynamicObjectType()));
                    evaluatorRealSubEntryObj.set("evaledobj", objInfoSubEntryObj.get("id"));
                    evaluatorRealSubEntryObj.set("evaledobjtypereal", evaledObjType);
                }
                evaluatorRealSubEntry.add(evaluatorRealSubEntryObj);
            }
            log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis15: {}", System.currentTimeMillis());
        } else {
            // Rows are built as the cross product in object order, then body order; 3 objects and
            // 2 bodies give 6 rows.
            for (final DynamicObject objInfoSubEntryObj : objInfoSubEntry) {
                final String objInfoPerId = objInfoSubEntryObj.getString("id");
                for (final DynamicObject body : entryList) {
                    final DynamicObject evaluatorRealSubEntryObj;
                    final String key = objInfoPerId + "_" + body.getString("evalbody.id");
                    // A reused snapshot row keeps its own weight and description; only new rows
                    // take these values from the body template.
                    if (evaledObj2EvaluatorClone.containsKey(key)) {
                        evaluatorRealSubEntryObj = evaledObj2EvaluatorClone.get(key);
                    } else {
                        evaluatorRealSubEntryObj = new DynamicObject(evaluatorRealSubEntry.getDynamicObjectType());
                        evaluatorRealSubEntryObj.set("id", ORM.create().genLongId(evaluatorRealSubEntry.getDynamicObjectType()));
                        evaluatorRealSubEntryObj.set("evaledobj", objInfoSubEntryObj.get("id"));
                        evaluatorRealSubEntryObj.set("evaledobjtypereal", evaledObjType);
                        evaluatorRealSubEntryObj.set("evalbody", body.get("evalbody"));
                        evaluatorRealSubEntryObj.set("evalbodyweightreal", body.get("evalbodyweightreal"));
                        evaluatorRealSubEntryObj.set("evalbodydesreal", body.get("evalbodydesreal"));
                    }
                    evaluatorRealSubEntry.add(evaluatorRealSubEntryObj);
                }
            }
        }
        log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis16: {}", System.currentTimeMillis());

        //如果本次操作不需要清除外部评价项那么清除评价主体中不存在的部分。
        if (!isDeleteRealOutsiderSubEntry) {
            // Each outevaluator_tag holds comma-separated outsider row ids; pieces are trimmed and
            // blanks skipped, so "11, 12," yields {"11", "12"}.
            final Set<String> evaluatorOuterSet = Sets.newHashSetWithExpectedSize(16);
            for (final DynamicObject evaluatorReal : evaluatorRealSubEntry) {
                final String evaluatorOuter = evaluatorReal.getString("outevaluator_tag");
                if (HRStringUtils.isNotEmpty(evaluatorOuter)) {
                    final String[] evaluatorOuters = evaluatorOuter.split(",");
                    for (String evaluatorOuterId : evaluatorOuters) {
                        if (HRStringUtils.isNotEmpty(evaluatorOuterId)) {
                            evaluatorOuterSet.add(evaluatorOuterId.trim());
                        }
                    }
                }
            }
            final List<Integer> indexs = Lists.newArrayListWithExpectedSize(10);

            //删除表格
            final DynamicObjectCollection realOutsiderSubEntry = contentEntry.getDynamicObjectCollection("realoutsidersubentry");
            // Indexes are gathered in ascending order by comparing each outsider row's id, as a
            // string, with the referenced set.
            for (int index = 0; index < realOutsiderSubEntry.size(); index++) {
                final String entryId = realOutsiderSubEntry.get(index).getString("id");
                if (!evaluatorOuterSet.contains(entryId)) {
                    indexs.add(index);
                }
            }
            if (!indexs.isEmpty()) {
                final int[] indexArray = indexs.stream().mapToInt(i -> i).toArray();
                // The parent's current content row is set to this content entry first, so the
                // sub-entry deletion that follows applies to this entry's outsider rows.
                view.getParentView().getModel().setEntryCurrentRowIndex("contententryentity", TaskAddevalIndicatorHelper.getContentIndex(contentEntry, view));
                view.getParentView().getModel().deleteEntryRows("realoutsidersubentry", indexArray);
            }


        }

        log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis17: {}", System.currentTimeMillis());
    }

    /**
     * 渲染人员考评组件实体.
     *
     * @param view                  父视图
     * @param model                 数据模型
     * @param contentEntry          考评内容实体
     * @param objInfoPerSubEntry    考评对象人员实体
     * @param evaluatorRealSubEntry 考评主体实体
     */
    default void renderEvaluatorInfoEntryPer(IFormView view, AbstractFormDataModel model, DynamicObject contentEntry, final DynamicObjectCollection objInfoPerSubEntry, final DynamicObjectCollection evaluatorRealSubEntry) {
        // Sorting by seq only feeds the lookup map; grid row order comes from the order of
        // evaluatorRealSubEntry.
        final List<DynamicObject> objinfoperList = objInfoPerSubEntry.stream().sorted(Comparator.comparing(objInfo -> objInfo.getLong("seq"))).collect(Collectors.toList());

        // The grid is emptied first because batchCreateNewEntryRow adds rows rather than replacing
        // them.
        model.deleteEntryData("entryentity");
        // Collectors.toMap without a merge function throws IllegalStateException if two objects
        // share an id.
        final Map<Long, DynamicObject> evaledObjMap = objinfoperList.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
        final TableValueSetter tableValueSetter = new TableValueSetter();
        log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis3: {}", System.currentTimeMillis());

        long adjustBeginTime = System.currentTimeMillis();
        // TableValueSetter stores values per field, and the n-th value of every field forms row n,
        // so each pass must add every field exactly once, including the three that
        // setEvaluatorValue adds.
        for (final DynamicObject subEntry : evaluatorRealSubEntry) {
            // 表格重新赋值
            tableValueSetter.addField("id", subEntry.get("id"));
            // Every evaluator row's evaledobj must match an object id; otherwise the lookup
            // returns null and the next line throws NullPointerException.
            final DynamicObject evaledObj = evaledObjMap.get(subEntry.getLong("evaledobj"));
            tableValueSetter.addField("pername", evaledObj.get("pername"));
            tableValueSetter.addField("pernumber", evaledObj.get("pernumber"));
            tableValueSetter.addField("company", evaledObj.get("percompany"));
            tableValueSetter.addField("adminorg", evaledObj.get("peradminorg"));
            tableValueSetter.addField("position", evaledObj.get("perposition"));
            tableValueSetter.addField("stdposition", evaledObj.get("perstdpos"));
            tableValueSetter.addField("job", evaledObj.get("perjob"));
            // The grid's body field takes the body's primary key, not the whole object.
            tableValueSetter.addField("evalbody", subEntry.get("evalbody.id"));
            tableValueSetter.addField("evalbodyweightreal", subEntry.get("evalbodyweightreal"));
            tableValueSetter.addField("evalbodydesreal", subEntry.get("evalbodydesreal"));
            setEvaluatorValue(tableValueSetter, subEntry, contentEntry);
        }
        log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis4: {}", System.currentTimeMillis());
        long adjustEndTime1 = System.currentTimeMillis();
        long costTime1 = adjustEndTime1 - adjustBeginTime;
        log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry for cost time: {}", costTime1);
        // All rows are created in one batch and the grid is then pushed to the client by
        // updateView.
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis5: {}", System.currentTimeMillis());
        view.updateView("entryentity");
        log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis6: {}", System.currentTimeMillis());
    }

    /**
     * 渲染组织考评组件实体.
     *
     * @param view               父视图
     * @param model              数据模型
     * @param contentEntry       考评内容实体
     * @param objInfoOrgSubEntry 考评对象组织实体
     * @param evaluatorRealSubEntry 考评主体实体
     */
    default void renderEvaluatorInfoEntryOrg(IFormView view, AbstractFormDataModel model, DynamicObject contentEntry, final DynamicObjectCollection objInfoOrgSubEntry, final DynamicObjectCollection evaluatorRealSubEntry) {
        // Same steps as the person rendering, but for the organization grid, whose body, weight
        // and description columns carry an "org" suffix.
        final List<DynamicObject> objinfoperList = objInfoOrgSubEntry.stream().sorted(Comparator.comparing(objInfo -> objInfo.getLong("seq"))).collect(Collectors.toList());
        model.deleteEntryData("entryentityorg");
        final Map<Long, DynamicObject> evaledObjMap = objinfoperList.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
        final TableValueSetter tableValueSetter = new TableValueSetter();
        for (final DynamicObject subEntry : evaluatorRealSubEntry) {
            // 表格重新赋值
            tableValueSetter.addField("id", subEntry.get("id"));
            final DynamicObject evaledObj = evaledObjMap.get(subEntry.getLong("evaledobj"));
            tableValueSetter.addField("orgnumber", evaledObj.get("orgnumber"));
            tableValueSetter.addField("orgname", evaledObj.get("orgname"));
            tableValueSetter.addField("institutionaltype", evaledObj.get("institutionaltype"));
            tableValueSetter.addField("parmanageorg", evaledObj.get("parmanageorg"));
            tableValueSetter.addField("registerdate", evaledObj.get("registerdate"));
            tableValueSetter.addField("subcompany", evaledObj.get("subcompany"));
            tableValueSetter.addField("evalbodyorg", subEntry.get("evalbody.id"));
            tableValueSetter.addField("evalbodyweightrealorg", subEntry.get("evalbodyweightreal"));
            tableValueSetter.addField("evalbodydesrealorg", subEntry.get("evalbodydesreal"));
            // Because the content's type code is not "10" here, setEvaluatorValue writes to the
            // org-suffixed evaluator columns.
            setEvaluatorValue(tableValueSetter, subEntry, contentEntry);
        }
        model.batchCreateNewEntryRow("entryentityorg", tableValueSetter);
        view.updateView("entryentityorg");
    }

    /**
     * 显示设置考评主体页面.
     *
     * @param view        父视图
     * @param plugin      父视图插件
     * @param evaledObjType 当前页签类型，人员/组织
     */
    default void showSetEvaluatorBody(IFormView view, IFormPlugin plugin, String evaledObjType) {
        // The dialog opens modally, and the close callback carries the action id
        // "setevaluatorbody" so the plugin can tell this return apart from others.
        final FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_setevaluatorreal");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        final CloseCallBack callBack = new CloseCallBack(plugin, "setevaluatorbody");
        parameter.setCloseCallBack(callBack);
        final List<Map<String, Object>> list = new ArrayList<>(10);
        // One entry per distinct body id from the current grid, with the first row's weight and
        // description; both tabs use the unsuffixed keys, so the dialog receives one shape.
        final Set<Long> evalBodys = new HashSet<>(16);
        if (HRStringUtils.equals(evaledObjType, "10")) {
            //人员页签
            final DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
            for (final DynamicObject entry : entryEntity) {
                final Long evalBody = entry.getLong("evalbody.id");
                if (Objects.nonNull(entry.get("evalbody.id"))) {
                    if (evalBodys.add(evalBody)) {
                        final Map<String, Object> map = new HashMap<>(16);
                        map.put("evalbody", entry.get("evalbody"));
                        map.put("evalbodyweightreal", entry.get("evalbodyweightreal"));
                        map.put("evalbodydesreal", entry.get("evalbodydesreal"));
                        list.add(map);
                    }
                }
            }

        } else if (HRStringUtils.equals(evaledObjType, "20")) {
            //组织页签
            final DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentityorg");
            for (final DynamicObject entry : entryEntity) {
                final Long evalBody = entry.getLong("evalbodyorg.id");
                if (Objects.nonNull(entry.get("evalbodyorg.id"))) {
                    if (evalBodys.add(evalBody)) {
                        final Map<String, Object> map = new HashMap<>(16);
                        map.put("evalbody", entry.get("evalbodyorg"));
                        map.put("evalbodyweightreal", entry.get("evalbodyweightrealorg"));
                        map.put("evalbodydesreal", entry.get("evalbodydesrealorg"));
                        list.add(map);
                    }
                }
            }
        }
        // With no bodies in the grid, no parameter is set and the dialog opens without a preset
        // list.
        if (list.size() > 0) {
            // The list of maps is passed as a JSON string.
            parameter.setCustomParam("setevaluatorbody", SerializationUtils.toJsonString(list));
        }
        view.showForm(parameter);
    }

    /**
     * 设置考评主体.
     *
     * @param returnData 设置考评主体页面返回的数据
     * @param contentEntry 考评内容实体
     * @param view       当前视图
     */
    default void setEvaluatorBody(Object returnData, DynamicObject contentEntry, IFormView view) {
        // A null return does nothing; otherwise it must be a DynamicObjectCollection whose rows
        // have evalbody, evalbodyweightreal and evalbodydesreal.
        if (returnData != null) {
            final DynamicObjectCollection bodyEntryEntity = (DynamicObjectCollection) returnData;
            final DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
            final DynamicObjectCollection objInfoPerSubEntry = contentEntry.getDynamicObjectCollection("objinfopersubentry");
            final DynamicObjectCollection objInfoOrgSubEntry = contentEntry.getDynamicObjectCollection("objinfoorgsubentry");
            // For a type code other than "10" or "20" this stays empty, so after the clear below
            // no rows are rebuilt.
            DynamicObjectCollection objInfoSubEntry = new DynamicObjectCollection();
            String entryEntityId = "";
            final String evaledObjType = contentEntry.getString("evaledobjtype");

            if (HRStringUtils.equals(evaledObjType, "10")) {
                objInfoSubEntry = objInfoPerSubEntry;
                entryEntityId = "entryentity";
            } else if (HRStringUtils.equals(evaledObjType, "20")) {
                objInfoSubEntry = objInfoOrgSubEntry;
                entryEntityId = "entryentityorg";
            }
            // 原来的考评主体设置
            final Map<String, DynamicObject> evaluatorOldMap = evaluatorRealSubEntry.stream().collect(Collectors.toMap(obj ->
                            obj.getString("evaledobj") + "_" + obj.getString("evalbody.id")
                    , Function.identity()));
            // The sub-entry is rebuilt from the dialog's bodies: pairs that existed before keep
            // their row, id and evaluators, new pairs get fresh rows, and bodies missing from the
            // dialog lose their rows.
            evaluatorRealSubEntry.clear();
            for (final DynamicObject objInfoPer : objInfoSubEntry) {
                final String objInfoPerId = objInfoPer.getString("id");
                for (final DynamicObject body : bodyEntryEntity) {
                    final String bodyId = body.getString("evalbody.id");
                    final String key = objInfoPerId + "_" + bodyId;
                    final DynamicObject evaluatorRealSubEntryObj;
                    if (evaluatorOldMap.containsKey(key)) {
                        evaluatorRealSubEntryObj = evaluatorOldMap.get(key);
                    } else {
                        evaluatorRealSubEntryObj = new DynamicObject(evaluatorRealSubEntry.getDynamicObjectType());
                        evaluatorRealSubEntryObj.set("id", ORM.create().genLongId(evaluatorRealSubEntry.getDynamicObjectType()));
                        evaluatorRealSubEntryObj.set("evaledobj", objInfoPer.get("id"));
                        evaluatorRealSubEntryObj.set("evalbody", body.get("evalbody"));
                        evaluatorRealSubEntryObj.set("evaledobjtypereal", evaledObjType);
                    }
                    // Unlike refreshEvaluatorModel, weight and description always come from the
                    // dialog, even for reused rows.
                    evaluatorRealSubEntryObj.set("evalbodyweightreal", body.get("evalbodyweightreal"));
                    evaluatorRealSubEntryObj.set("evalbodydesreal", body.get("evalbodydesreal"));
                    evaluatorRealSubEntry.add(evaluatorRealSubEntryObj);
                }
            }
            // This method runs in a child view, so the parent's grids are refreshed and
            // sendFormAction pushes the parent's pending changes to the client.
            view.getParentView().updateView("contententryentity");
            view.getParentView().updateView("evaluatorrealsubentry");
            view.sendFormAction(view.getParentView());
            // The child grid is then rebuilt exactly as in the render methods, from the object map
            // and the new sub-entry.
            final AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
            model.deleteEntryData(entryEntityId);
            final Map<Long, DynamicObject> evaledObjMap = objInfoSubEntry.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
            final TableValueSetter tableValueSetter = new TableValueSetter();
            if (HRStringUtils.equals(evaledObjType, "10")) {
                for (final DynamicObject subEntry : evaluatorRealSubEntry) {
                    tableValueSetter.addField("id", subEntry.get("id"));
                    final DynamicObject evaledObj = evaledObjMap.get(subEntry.getLong("evaledobj"));
                    // 表格重新赋值
                    tableValueSetter.addField("pername", evaledObj.get("pername"));
                    tableValueSetter.addField("pernumber", evaledObj.get("pernumber"));
                    tableValueSetter.addField("company", evaledObj.get("percompany"));
                    tableValueSetter.addField("adminorg", evaledObj.get("peradminorg"));
                    tableValueSetter.addField("position", evaledObj.get("perposition"));
                    tableValueSetter.addField("stdposition", evaledObj.get("perstdpos"));
                    tableValueSetter.addField("job", evaledObj.get("perjob"));
                    tableValueSetter.addField("evalbody", subEntry.get("evalbody.id"));
                    tableValueSetter.addField("evalbodyweightreal", subEntry.get("evalbodyweightreal"));
                    tableValueSetter.addField("evalbodydesreal", subEntry.get("evalbodydesreal"));
                    setEvaluatorValue(tableValueSetter, subEntry, contentEntry);
                }
            } else if (HRStringUtils.equals(evaledObjType, "20")) {
                for (final DynamicObject subEntry : evaluatorRealSubEntry) {
                    tableValueSetter.addField("id", subEntry.get("id"));
                    final DynamicObject evaledObj = evaledObjMap.get(subEntry.getLong("evaledobj"));
                    // 表格重新赋值
                    tableValueSetter.addField("orgnumber", evaledObj.get("orgnumber"));
                    tableValueSetter.addField("orgname", evaledObj.get("orgname"));
                    tableValueSetter.addField("institutionaltype", evaledObj.get("institutionaltype"));
                    tableValueSetter.addField("parmanageorg", evaledObj.get("parmanageorg"));
                    tableValueSetter.addField("registerdate", evaledObj.get("registerdate"));
                    tableValueSetter.addField("subcompany", evaledObj.get("subcompany"));
                    tableValueSetter.addField("evalbodyorg", subEntry.get("evalbody.id"));
                    tableValueSetter.addField("evalbodyweightrealorg", subEntry.get("evalbodyweightreal"));
                    tableValueSetter.addField("evalbodydesrealorg", subEntry.get("evalbodydesreal"));
                    setEvaluatorValue(tableValueSetter, subEntry, contentEntry);
                }
            }
            model.batchCreateNewEntryRow(entryEntityId, tableValueSetter);
            view.updateView(entryEntityId);
        }
    }

    /**
     * 设置数据转换.
     *
     * @param tableValueSetter 设置的表格值
     * @param evaluatorReal  考评主体数据
     * @param contentEntry   考评内容数据
     */
    default void setEvaluatorValue(TableValueSetter tableValueSetter, DynamicObject evaluatorReal, DynamicObject contentEntry) {
        // Person content writes to employee, evaluatorrealid_tag and evaluator_tag; any other type
        // code writes to the org-suffixed columns.
        final DynamicObjectCollection realOutsiderSubEntry = contentEntry.getDynamicObjectCollection("realoutsidersubentry");
        final DynamicObjectCollection innerEvaluatorCol = evaluatorReal.getDynamicObjectCollection("inevaluator");
        // This raw comma-separated list of outsider row ids is both stored in a hidden column and
        // used to pick outsider names for the display text.
        final String evaluatorRealString = evaluatorReal.getString("outevaluator_tag");
        final String evaledObjType = contentEntry.getString("evaledobjtype");
        if (HRStringUtils.equals(evaledObjType, "10")) {
            tableValueSetter.addField("employee", innerEvaluatorCol);
            tableValueSetter.addField("evaluatorrealid_tag", evaluatorRealString);
        } else {
            tableValueSetter.addField("employeeorg", innerEvaluatorCol);
            tableValueSetter.addField("evaluatorrealidorg_tag", evaluatorRealString);
        }
        final StringBuilder evaluator = new StringBuilder();
        // The text is built into the StringBuilder before it is added, so the column receives the
        // finished text.
        this.appendEvaluatorName(innerEvaluatorCol, evaluatorRealString, evaluator, realOutsiderSubEntry, contentEntry, evaluatorReal);
        if (HRStringUtils.equals(evaledObjType, "10")) {
            tableValueSetter.addField("evaluator_tag", evaluator);
        } else {
            tableValueSetter.addField("evaluatororg_tag", evaluator);
        }
    }

    /**
     * 设置考评人字符串.
     *
     * @param innerEvaluatorCol   考评主体内部考评人
     * @param evaluatorRealString 考评主体外部考评人
     * @param evaluator           考评人字符串拼接
     * @param realOutsiderSubEntry 外部评价实体
     * @param contentEntry         当前的考评内容实体
     * @param nowEvaluatorReal     当前的考评主体实体
     */
    default void appendEvaluatorName(DynamicObjectCollection innerEvaluatorCol, String evaluatorRealString,
                                     StringBuilder evaluator, DynamicObjectCollection realOutsiderSubEntry,
                                     DynamicObject contentEntry, DynamicObject nowEvaluatorReal) {
        // Name counts use every evaluator row of the content, not just the current one, so a name
        // counts as repeated when it recurs anywhere in the content entry.
        final DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");

        //数据源，拉取相关几组数据以做后续操作。
        //Map格式为：key->员工号/工号 value->员工姓名
        final Map<String, String> inAndOutEvalNamesMap = Maps.newLinkedHashMap();
        // This map collects employee number or phone to name for the whole content: the first name
        // for each employee number is kept, and outsider phones are added afterwards, overwriting
        // any equal key.
        final HashMap<String, String> contentNameNumTeleMap = Maps.newHashMap();
        //展开多个数据重名时，若员工号和工号不同则均展开，若相同则展开一个。

        evaluatorRealSubEntry.stream().forEach(evaluatorReal -> {
            DynamicObjectCollection inEvaluatorCol = evaluatorReal.getDynamicObjectCollection("inevaluator");
            inEvaluatorCol.forEach(inEvaluator -> {
                if (!contentNameNumTeleMap.containsKey(inEvaluator.getString("fbasedataid.empnumber"))) {
                    contentNameNumTeleMap.put(inEvaluator.getString("fbasedataid.empnumber")
                            , inEvaluator.getString("fbasedataid.person.name"));
                }
            });
        });
        realOutsiderSubEntry.forEach(outEvaluator -> {
            contentNameNumTeleMap.put(outEvaluator.getString("evalorouttel"), outEvaluator.getString("evaloroutname"));
        });
        //内部考评主体数据转换，并按照员工号升序排序
        List<DynamicObject> innerEvaluatorList = Lists.newArrayListWithExpectedSize(10);
        // A copy is sorted so the row's own collection is not reordered; a null employee number
        // sorts as the empty string, ahead of all others.
        innerEvaluatorList.addAll(innerEvaluatorCol);
        //按照员工号升序排序
        innerEvaluatorList.sort(Comparator.comparing(obj -> {
            Object empNumber = obj.get("fbasedataid.empnumber");
            return empNumber != null ? empNumber.toString() : "";
        }));
        //以上按照员工号进行了升序排序，此处直接put key:员工号 value:name 使得数据按照员工号升序排序
        innerEvaluatorList.forEach(innerEvaluator -> {
            // Inserting in sorted order into the LinkedHashMap fixes display order: inner
            // evaluators by employee number, then outsiders.
            inAndOutEvalNamesMap.put(innerEvaluator.getString("fbasedataid.empnumber")
                    , innerEvaluator.getString("fbasedataid.person.name"));
        });
        //对外部考评主体进行数据转换
        this.addCurrentOutNameList(evaluatorRealString, realOutsiderSubEntry, inAndOutEvalNamesMap);

        // 统计 name 出现的次数
        Map<String, Long> nameCountMap = contentNameNumTeleMap.values().stream()
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

        // 设置内外部评估
        for (Map.Entry<String, String> entry : inAndOutEvalNamesMap.entrySet()) {
            String empNumber = entry.getKey();
            String name = entry.getValue();

            // 检查 name 是否重复
            Long count = nameCountMap.get(name);
            // Each entry, including the last, ends with a full-width semicolon; a name seen only
            // once shows without its number.
            if (count != null && count > 1) {
                // 需要展开 empNumber
                evaluator.append(name).append("(").append(empNumber).append(")").append("；");
            } else {
                // 不需要展开 empNumber
                evaluator.append(name).append("；");
            }
        }
    }

    /**
     * 外部评价数据转换
     *
     * @param evaluatorRealString  考评主体字符串
     * @param realOutsiderSubEntry 外部考评主体实体数据
     * @param inAndOutEvalNamesMap 转换后的内外考评主体map
     */
    default void addCurrentOutNameList(String evaluatorRealString, DynamicObjectCollection realOutsiderSubEntry, Map<String, String> inAndOutEvalNamesMap) {
        // A null or empty tag adds nothing; otherwise every comma-separated piece must be plain
        // digits, since Long.parseLong throws NumberFormatException on spaces or empty pieces.
        if (HRStringUtils.isNotEmpty(evaluatorRealString)) {
            final String[] outerIds = evaluatorRealString.split(",");
            final List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
            for (final String outerId : outerIds) {
                outerList.add(Long.parseLong(outerId));
            }
            // Names are added in outsider row order, not in the tag's order, and only rows whose
            // id appears in the tag.
            for (final DynamicObject dynamicObject : realOutsiderSubEntry) {
                if (outerList.contains(dynamicObject.getLong("id"))) {
                    final String name = dynamicObject.getString("evaloroutname");
                    final String tel = dynamicObject.getString("evalorouttel");
                    inAndOutEvalNamesMap.put(tel, name);
                }
            }
        }
    }

    /**
     * 设置考评人字符串.
     *
     * @param innerEvaluatorCol   考评主体内部考评人
     * @param evaluatorRealString 考评主体外部考评人
     * @param evaluator           考评人字符串拼接
     * @param subOutRealEntryCol  外部评价实体
     */
    default void appendEvaluatorName(DynamicObjectCollection innerEvaluatorCol, String evaluatorRealString, StringBuilder evaluator, DynamicObjectCollection subOutRealEntryCol) {
        // Unlike the overload above, this one counts names only among the current row's own
        // evaluators.
        final Map<String, String> emNameNumberMap = Maps.newLinkedHashMap();
        final List<DynamicObject> innerDyList = Lists.newArrayListWithExpectedSize(10);
        innerDyList.addAll(innerEvaluatorCol);
        innerDyList.sort(Comparator.comparing(obj -> {
            Object empNumber = obj.get("fbasedataid.empnumber");
            return empNumber != null ? empNumber.toString() : "";
        }));
        // Names go into a plain list as well as the map; two entries with the same key collapse in
        // the map but are both counted in the list.
        final List<String> inAndOutEvalNames = Lists.newArrayListWithExpectedSize(10);
        for (final DynamicObject inEvaluator : innerDyList) {
            final String empNumber = inEvaluator.getString("fbasedataid.empnumber");
            final String name = inEvaluator.getString("fbasedataid.person.name");
            emNameNumberMap.put(empNumber, name);
            inAndOutEvalNames.add(name);
        }
        if (HRStringUtils.isNotEmpty(evaluatorRealString)) {
            final String[] outerIds = evaluatorRealString.split(",");
            final List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
            for (final String outerId : outerIds) {
                outerList.add(Long.parseLong(outerId));
            }
            for (final DynamicObject dynamicObject : subOutRealEntryCol) {
                if (outerList.contains(dynamicObject.getLong("id"))) {
                    final String name = dynamicObject.getString("evaloroutname");
                    final String tel = dynamicObject.getString("evalorouttel");
                    // Keyed by phone, so an outsider phone equal to an employee number replaces
                    // that employee's name in place.
                    emNameNumberMap.put(tel, name);
                    inAndOutEvalNames.add(name);
                }
            }
        }
        final Map<String, String> nameToEmpNumberMap = Maps.newHashMap();
        for (Map.Entry<String, String> entry : emNameNumberMap.entrySet()) {
            final String empNumber = entry.getKey();
            final String name = entry.getValue();
            if (!nameToEmpNumberMap.containsKey(name)) {
                nameToEmpNumberMap.put(name, empNumber);
            }
        }

        String keyFound = "";
        for (Map.Entry<String, String> entry : emNameNumberMap.entrySet()) {
            final String name = entry.getValue();
            // Example: inner E1 named A and outsider phone T named A give the list [A, A], so the
            // text is A(E1)；A(T)；.
            if (Collections.frequency(inAndOutEvalNames, name) > 1) {
                keyFound = entry.getKey();
                evaluator.append(name).append("(").append(keyFound).append(")").append("；");
            } else {

                evaluator.append(name).append("；");
            }
        }
    }

    /**
     * 显示设置评价通知.
     *
     * @param view         父视图
     * @param plugin       父视图插件
     * @param contentEntry 考评内容实体
     */
    default void showSetEvaluatorMsg(IFormView view, IFormPlugin plugin, DynamicObject contentEntry) {
        // The content entry is serialized to Base64 under "cont" so the notice dialog can show the
        // current settings, and the close callback is tagged "setmsg".
        final FormShowParameter parameter = new FormShowParameter();
        // 设置评价通知
        parameter.setFormId("soeem_evaltasksetmsg");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        final CloseCallBack callBack = new CloseCallBack(plugin, "setmsg");
        parameter.setCloseCallBack(callBack);
        parameter.setCustomParam("cont", SerializationUtils.serializeToBase64(contentEntry));
        view.showForm(parameter);
    }

    /**
     * 设置评价通知.
     *
     * @param returnData   设置评价通知页面返回的数据
     * @param contentEntry 考评内容实体
     * @param view         当前视图
     */
    default void setEvaluatorMsg(Object returnData, DynamicObject contentEntry, IFormView view) {
        if (returnData != null) {
            // The return must be a DynamicObject holding the notice fields copied below.
            final DynamicObject msg = (DynamicObject) returnData;

            // The boolean flag is stored on the content entry as the string "1" or "0".
            contentEntry.set("evalnoticemsg", msg.getBoolean("evalnoticemsg") ? "1" : "0");
            contentEntry.set("sendchannel", msg.get("sendchannel"));
            contentEntry.set("emailtheme", msg.get("emailtheme"));
            contentEntry.set("emailrichtext_tag", msg.get("emailrichtext_tag"));
            contentEntry.set("smstemplate", msg.get("smstemplate"));
            contentEntry.set("systemplate", msg.get("systemplate"));
            contentEntry.set("msgtemplate", msg.get("msgtemplate"));

            // The content grid is refreshed and pushed to the parent, then a localized success
            // message is shown.
            view.getParentView().updateView("contententryentity");
            view.sendFormAction(view.getParentView());

            view.showSuccessNotification(ResManager.loadKDString("设置评价通知成功。", "EvaluatorRealCommonPlugin_0", "sihc-soeem-formplugin", new Object[0]));
        }
    }


}
