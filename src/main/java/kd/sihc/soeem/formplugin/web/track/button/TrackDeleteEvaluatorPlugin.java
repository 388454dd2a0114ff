/*
 * Backs a dialog for removing real evaluators from one evaluation content row, which it reads from
 * the contententryentity entry two views up. beforeBindData expands the content's selected
 * evaluatorrealsubentry rows into dialog rows: entryentity when the evaluated object type is "10",
 * entryentityorg when it is "20". It adds one row per inner employee and one per listed outsider.
 * afterBindData shows or hides fields using the static visibleIdMap. On btnok, beforeDoOperation
 * looks up each selected row's sub-task and cancels if any has status "C" or "D"; otherwise
 * afterDoOperation returns the selected rows to the parent view as maps.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;
import kd.sihc.soeem.common.constants.EvaluationConstants;
import kd.sihc.soeem.formplugin.web.task.cont.EvalContentCommonPlugin;
import kd.sihc.soeem.formplugin.web.task.evolor.EvaluatorRealCommonPlugin;

import org.apache.commons.lang3.tuple.Pair;

/**
 * getCurEvalContDynObj, which afterBindData calls, is not declared in this class, so it is
 * inherited from one of these supertypes.
 */
public class TrackDeleteEvaluatorPlugin extends HRDynamicFormBasePlugin
		implements EvalContentCommonPlugin, EvaluatorRealCommonPlugin, EvaluationConstants {
	/**
	 * Maps a visibility key to a pair of control keys: the left set is shown and the right set is
	 * hidden. It is filled once in the static block and only read afterwards, so every instance
	 * shares it.
	 */
	private static final Map<String, Pair<Set<String>, Set<String>>> visibleIdMap = Maps.newHashMapWithExpectedSize(16);
	/**
	 * Shared helper for the bes_evalsubtask entity, queried in beforeDoOperation to read each
	 * evaluator's task status.
	 */
	private static final HRBaseServiceHelper BES_EVALSUBTASK_HELPER = new HRBaseServiceHelper("bes_evalsubtask");

	static {
		// "one_one" (specific evaluator with evalmainbody "10") shows the evaluation-body columns
		// and setevalbody and hides the count limit. evalmainbody and evalorinfoflex appear in
		// neither set, so their visibility is left as it was.
		visibleIdMap.put(
				"one_one", Pair.of(Sets.newHashSet("evalbodynamereal", "evalbodyweightreal", "evalbodydesreal",
						"setevalbody", "evalbodynamerealorg", "evalbodyweightrealorg", "evalbodydesrealorg"),
						Sets.newHashSet("evaluatornummax", "nospecificevaluatorflex")));
		// "one_zero" (specific evaluator with any other evalmainbody) shows evalmainbody and
		// evalorinfoflex and hides every evaluation-body column together with the count limit.
		visibleIdMap.put("one_zero",
				Pair.of(Sets.newHashSet("evalmainbody",
						"evalorinfoflex"), Sets.newHashSet("evaluatornummax",
						"evalbodynamereal", "evalbodyweightreal", "evalbodydesreal", "setevalbody",
						"evalbodynamerealorg", "evalbodyweightrealorg", "evalbodydesrealorg", "nospecificevaluatorflex")));
		// "zero" (no specific evaluator) is the reverse of the other two keys: only
		// evaluatornummax and nospecificevaluatorflex are shown. In each of the three pairs the
		// shown set and the hidden set are disjoint.
		visibleIdMap.put("zero", Pair.of(Sets.newHashSet("evaluatornummax", "nospecificevaluatorflex"),
				Sets.newHashSet("evalmainbody", "evalorinfoflex", "evalbodynamereal", "evalbodyweightreal", "evalbodydesreal", "setevalbody",
						"evalbodynamerealorg", "evalbodyweightrealorg", "evalbodydesrealorg")));

	}

	/**
	 * 根据选中的实际评价者行填充待删除评价者分录
	 */
	@Override
	public void beforeBindData(EventObject e){
		// The base class runs first, and only then are the dialog grids rebuilt from the content
		// row.
		super.beforeBindData(e);
		// Each handler fetches the content row again through getContentDy; nothing is cached
		// between events.
		DynamicObject contentDy = getContentDy();
		Object evalmainbody = contentDy.get("evalmainbody");
		Object evaledobjtype = contentDy.get("evaledobjtype");
		// selectRows must be supplied by the opener. Each value is an index into the content's
		// evaluatorrealsubentry, and an index outside that collection makes get throw.
		List<Integer> selectRows = (List<Integer>) this.getView().getFormShowParameter().getCustomParam("selectRows");
		DynamicObjectCollection evaluatorrealsubentry = contentDy.getDynamicObjectCollection("evaluatorrealsubentry");
		// Keeps the selected content rows in the order the indexes were passed, which sets the
		// order of the dialog rows.
		List<DynamicObject> selectDot = new ArrayList<>(selectRows.size());
		for (int selectRow : selectRows) {
			selectDot.add(evaluatorrealsubentry.get(selectRow));
		}
		// Only types "10" and "20" are handled, and only with evalmainbody "10" or "20". Any other
		// combination leaves both grids as they were loaded.
		if (evaledobjtype.equals("10")) {
			DynamicObjectCollection objInfoPerSubEntry = contentDy.getDynamicObjectCollection("objinfopersubentry");
			if (evalmainbody.equals("10")) {
				// The grid is emptied before refilling, so it holds only rows built here and none
				// left over from loading.
				this.getView().getModel().deleteEntryData("entryentity");
				// Indexes the evaluated persons by row id so each evaluator row can copy its
				// object's name, number and phone. Collectors.toMap throws if two rows share an
				// id, and each later lookup expects evaledobj to be one of these ids.
				Map<Long, DynamicObject> evaledObjMap =objInfoPerSubEntry.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
				for (DynamicObject evaluator : selectDot) {
					Object evaledobj = evaluator.get("evaledobj");
					// The outsider collection is the same for every selected row; only the ids in
					// outevaluator_tag decide which of its rows are copied.
					DynamicObjectCollection realOutsiderSubEntry = contentDy.getDynamicObjectCollection("realoutsidersubentry");
					DynamicObjectCollection innerEvaluatorCol = evaluator.getDynamicObjectCollection("inevaluator");
					String evaluatorRealString = evaluator.getString("outevaluator_tag");
					// Inner evaluators and outsiders are handled independently, so one selected
					// row can produce both kinds of dialog rows.
					if(!innerEvaluatorCol.isEmpty()){
						List<Long> innerEvalIds = Lists.newArrayListWithExpectedSize(10);
						// Each multi-basedata item keeps the employee in fbasedataid, and its id
						// is what the employee query filters on.
						innerEvaluatorCol.forEach(innerEvaluator -> innerEvalIds.add(innerEvaluator.getDynamicObject("fbasedataid").getLong("id")));
						HRBaseServiceHelper employeHelper = HRBaseServiceHelper.create("hrpi_employee");
						// Loads every inner employee of this row with a single "in" query instead
						// of one query per id.
						DynamicObject[] inEmployees = employeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", innerEvalIds)});
						List<DynamicObject> innerDyList = Arrays.asList(inEmployees);
						// Sorts by employee number so the rows appear in a stable order. A missing
						// number compares as "", so those employees come first. The list from
						// Arrays.asList sorts the underlying array in place.
						innerDyList.sort(Comparator.comparing(obj -> {
							Object empNumber = obj.get("empnumber");
							return empNumber != null ? empNumber.toString() : "";
						}));
						// Each loop pass adds exactly one value to every field, so the value lists
						// stay the same length and value i of each field makes up row i of the
						// batch.
						TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
						for (DynamicObject object : innerDyList) {
							String name = object.getString("person.name");
							String number = object.getString("empnumber");
							long personId = object.getLong("person.id");
							//获取电话
							DynamicObject[] percontact = HRBaseServiceHelper.create("hrpi_percontact").query("person,phone", new QFilter("person.id", "=", personId).toArray());
							if(percontact.length!=0){
								Object phone = percontact[0].get("phone");
								tableValueSetter.addField("evaluatortele", new Object[]{phone});
							} else {
								tableValueSetter.addField("evaluatortele", new Object[]{null});
							}
							tableValueSetter.addField("evaluator", new Object[]{name});
							tableValueSetter.addField("evaluatornumber", new Object[]{number});
							// perobjrowid records which evaluated object the row belongs to.
							// beforeDoOperation matches on it against evaledobj, and
							// afterDoOperation returns it as evaledobj.
							tableValueSetter.addField("perobjrowid", new Object[]{evaledobj});
							tableValueSetter.addField("pername", new Object[]{evaledObjMap.get(evaledobj).getString("pername")});
							tableValueSetter.addField("pernumber", new Object[]{evaledObjMap.get(evaledobj).getString("pernumber")});
							tableValueSetter.addField("pertele", new Object[]{evaledObjMap.get(evaledobj).getString("telephone")});
							// The body name and id are copied only in this evalmainbody "10"
							// branch; the "20" branches leave them empty, and beforeDoOperation
							// then matches on the evaluated object alone.
							tableValueSetter.addField("evalbodynamereal", new Object[]{evaluator.get("evalbody.name")});
							tableValueSetter.addField("evalbody", new Object[]{evaluator.get("evalbody.id")});
							tableValueSetter.addField("employeeid", new Object[]{object.get("id")});
							// "1" marks an inner employee row and "2" an outsider row. Both later
							// handlers branch on this value.
							tableValueSetter.addField("perdatasource", new Object[]{"1"});
						}
						AbstractFormDataModel model = (AbstractFormDataModel) getModel();
						// Appends this selected row's inner evaluators to whatever earlier passes
						// of the loop already added, then refreshes the grid.
						model.batchCreateNewEntryRow("entryentity", tableValueSetter);
						this.getView().updateView("entryentity");
					}
					//外部评价者新增
					if(!evaluatorRealString.isEmpty()){
						TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
						// For example, " 101, 102" becomes [101, 102]. A tag that is only blanks
						// gives a first token that trims to "", so outerList stays empty and no
						// outsider row is matched.
						String[] outerIds = evaluatorRealString.split(",");
						List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
						if (!HRStringUtils.equals(outerIds[0].trim(), "")) {
							for (String outerId : outerIds) {
								outerList.add(Long.parseLong(outerId.trim()));
							}
						}
						// Copies every outsider row whose id is in the tag. employeeid then holds
						// the outsider row id, and the status check in beforeDoOperation relies on
						// that.
						for (DynamicObject dynamicObject : realOutsiderSubEntry) {
							if (outerList.contains(dynamicObject.getLong("id"))) {
								String name = dynamicObject.getString("evaloroutname");
								String phone = dynamicObject.getString("evalorouttel");
								tableValueSetter.addField("evaluator", new Object[]{name});
								tableValueSetter.addField("evaluatortele", new Object[]{phone});
								tableValueSetter.addField("perobjrowid", new Object[]{evaledobj});
								tableValueSetter.addField("pername", new Object[]{evaledObjMap.get(evaledobj).getString("pername")});
								tableValueSetter.addField("pernumber", new Object[]{evaledObjMap.get(evaledobj).getString("pernumber")});
								tableValueSetter.addField("pertele", new Object[]{evaledObjMap.get(evaledobj).getString("telephone")});
								tableValueSetter.addField("evalbodynamereal", new Object[]{evaluator.get("evalbody.name")});
								tableValueSetter.addField("evalbody", new Object[]{evaluator.get("evalbody.id")});
								tableValueSetter.addField("employeeid", new Object[]{dynamicObject.getLong("id")});
								// "2" lets beforeDoOperation query the sub-task by
								// evaloutsiderentryid instead of by employee.
								tableValueSetter.addField("perdatasource", new Object[]{"2"});
							}
						}
						AbstractFormDataModel model = (AbstractFormDataModel) getModel();
						model.batchCreateNewEntryRow("entryentity", tableValueSetter);
						this.getView().updateView("entryentity");
					}
				}
			}
			//共同被评价人添加
			else if (evalmainbody.equals("20")) {
				this.getView().getModel().deleteEntryData("entryentity");
				Map<Long, DynamicObject> evaledObjMap =objInfoPerSubEntry.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
				for (DynamicObject evaluator : selectDot) {
					Object evaledobj = evaluator.get("evaledobj");
					DynamicObjectCollection realOutsiderSubEntry = contentDy.getDynamicObjectCollection("realoutsidersubentry");
					DynamicObjectCollection innerEvaluatorCol = evaluator.getDynamicObjectCollection("inevaluator");
					String evaluatorRealString = evaluator.getString("outevaluator_tag");
					if(!innerEvaluatorCol.isEmpty()){
						List<Long> innerEvalIds = Lists.newArrayListWithExpectedSize(10);
						innerEvaluatorCol.forEach(innerEvaluator -> innerEvalIds.add(innerEvaluator.getDynamicObject("fbasedataid").getLong("id")));
						HRBaseServiceHelper employeHelper = HRBaseServiceHelper.create("hrpi_employee");
						DynamicObject[] inEmployees = employeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", innerEvalIds)});
						List<DynamicObject> innerDyList = Arrays.asList(inEmployees);
						innerDyList.sort(Comparator.comparing(obj -> {
							Object empNumber = obj.get("empnumber");
							return empNumber != null ? empNumber.toString() : "";
						}));
						TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
						for (DynamicObject object : innerDyList) {
							String name = object.getString("person.name");
							String number = object.getString("empnumber");
							long personId = object.getLong("person.id");
							//获取电话
							DynamicObject[] percontact = HRBaseServiceHelper.create("hrpi_percontact").query("person,phone", new QFilter("person.id", "=", personId).toArray());
							if(percontact.length!=0){
								Object phone = percontact[0].get("phone");
								tableValueSetter.addField("evaluatortele", new Object[]{phone});
							} else {
								tableValueSetter.addField("evaluatortele", new Object[]{null});
							}
							tableValueSetter.addField("evaluator", new Object[]{name});
							tableValueSetter.addField("evaluatornumber", new Object[]{number});
							tableValueSetter.addField("perobjrowid", new Object[]{evaledobj});
							tableValueSetter.addField("pername", new Object[]{evaledObjMap.get(evaledobj).getString("pername")});
							tableValueSetter.addField("pernumber", new Object[]{evaledObjMap.get(evaledobj).getString("pernumber")});
							tableValueSetter.addField("pertele", new Object[]{evaledObjMap.get(evaledobj).getString("telephone")});
							tableValueSetter.addField("employeeid", new Object[]{object.get("id")});
							tableValueSetter.addField("perdatasource", new Object[]{"1"});
						}
						AbstractFormDataModel model = (AbstractFormDataModel) getModel();
						model.batchCreateNewEntryRow("entryentity", tableValueSetter);
						this.getView().updateView("entryentity");
					}
					//外部评价者新增
					if(!evaluatorRealString.isEmpty()){
						TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
						String[] outerIds = evaluatorRealString.split(",");
						List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
						if (!HRStringUtils.equals(outerIds[0].trim(), "")) {
							for (String outerId : outerIds) {
								outerList.add(Long.parseLong(outerId.trim()));
							}
						}
						for (DynamicObject dynamicObject : realOutsiderSubEntry) {
							if (outerList.contains(dynamicObject.getLong("id"))) {
								String name = dynamicObject.getString("evaloroutname");
								String phone = dynamicObject.getString("evalorouttel");
								tableValueSetter.addField("evaluator", new Object[]{name});
								tableValueSetter.addField("evaluatortele", new Object[]{phone});
								tableValueSetter.addField("perobjrowid", new Object[]{evaledobj});
								tableValueSetter.addField("pername", new Object[]{evaledObjMap.get(evaledobj).getString("pername")});
								tableValueSetter.addField("pernumber", new Object[]{evaledObjMap.get(evaledobj).getString("pernumber")});
								tableValueSetter.addField("pertele", new Object[]{evaledObjMap.get(evaledobj).getString("telephone")});
								tableValueSetter.addField("employeeid", new Object[]{dynamicObject.getLong("id")});
								tableValueSetter.addField("perdatasource", new Object[]{"2"});
							}
						}
						AbstractFormDataModel model = (AbstractFormDataModel) getModel();
						model.batchCreateNewEntryRow("entryentity", tableValueSetter);
						this.getView().updateView("entryentity");
					}


				}
			}
		} else if(evaledobjtype.equals("20")){
			// The organisation branches write the org field names into entryentityorg and take the
			// name and number from objinfoorgsubentry. No object phone is copied.
			DynamicObjectCollection objInfoOrgSubEntry = contentDy.getDynamicObjectCollection("objinfoorgsubentry");
			if (evalmainbody.equals("10")) {
				this.getView().getModel().deleteEntryData("entryentityorg");
				// As in the person branch, the lookup expects every evaledobj to be an id in
				// objinfoorgsubentry.
				Map<Long, DynamicObject> evaledObjMap =objInfoOrgSubEntry.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
				for (DynamicObject evaluator : selectDot) {
					Object evaledobj = evaluator.get("evaledobj");
					DynamicObjectCollection realOutsiderSubEntry = contentDy.getDynamicObjectCollection("realoutsidersubentry");
					DynamicObjectCollection innerEvaluatorCol = evaluator.getDynamicObjectCollection("inevaluator");
					String evaluatorRealString = evaluator.getString("outevaluator_tag");
					if(!innerEvaluatorCol.isEmpty()) {
						List<Long> innerEvalIds = Lists.newArrayListWithExpectedSize(10);
						innerEvaluatorCol.forEach(innerEvaluator -> innerEvalIds.add(innerEvaluator.getDynamicObject("fbasedataid").getLong("id")));
						HRBaseServiceHelper employeHelper = HRBaseServiceHelper.create("hrpi_employee");
						DynamicObject[] inEmployees = employeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", innerEvalIds)});
						List<DynamicObject> innerDyList = Arrays.asList(inEmployees);
						innerDyList.sort(Comparator.comparing(obj -> {
							Object empNumber = obj.get("empnumber");
							return empNumber != null ? empNumber.toString() : "";
						}));
						TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
						for (DynamicObject object : innerDyList) {
							String name = object.getString("person.name");
							String number = object.getString("empnumber");
							long personId = object.getLong("person.id");
							//获取电话
							DynamicObject[] percontact = HRBaseServiceHelper.create("hrpi_percontact").query("person,phone", new QFilter("person.id", "=", personId).toArray());
							if (percontact.length != 0) {
								Object phone = percontact[0].get("phone");
								// For organisations the evaluator phone goes to evaluatororgtele.
								// The de-duplication in beforeDoOperation reads that field for
								// outsider rows.
								tableValueSetter.addField("evaluatororgtele", new Object[]{phone});
							} else {
								tableValueSetter.addField("evaluatororgtele", new Object[]{null});
							}
							tableValueSetter.addField("evaluatororg", new Object[]{name});
							tableValueSetter.addField("evaluatororgnumber", new Object[]{number});
							tableValueSetter.addField("orgobjrowid", new Object[]{evaledobj});
							tableValueSetter.addField("orgname", new Object[]{evaledObjMap.get(evaledobj).getString("orgname")});
							tableValueSetter.addField("orgnumber", new Object[]{evaledObjMap.get(evaledobj).getString("orgnumber")});
							// evalbodyorg carries the body id that beforeDoOperation compares with
							// evalbody.id when evalmainbody is "10".
							tableValueSetter.addField("evalbodyorg", new Object[]{evaluator.get("evalbody.id")});
							tableValueSetter.addField("evalbodynamerealorg", new Object[]{evaluator.get("evalbody.name")});
							tableValueSetter.addField("orgemployeeid", new Object[]{object.get("id")});
							// orgdatasource follows the same "1" inner and "2" outsider marking as
							// perdatasource.
							tableValueSetter.addField("orgdatasource", new Object[]{"1"});
						}
						AbstractFormDataModel model = (AbstractFormDataModel) getModel();
						model.batchCreateNewEntryRow("entryentityorg", tableValueSetter);
						this.getView().updateView("entryentityorg");
					}
					//外部评价者
					if(!evaluatorRealString.isEmpty()){
						TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
						String[] outerIds = evaluatorRealString.split(",");
						List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
						if (!HRStringUtils.equals(outerIds[0].trim(), "")) {
							for (String outerId : outerIds) {
								outerList.add(Long.parseLong(outerId.trim()));
							}
						}
						for (DynamicObject dynamicObject : realOutsiderSubEntry) {
							if (outerList.contains(dynamicObject.getLong("id"))) {
								String name = dynamicObject.getString("evaloroutname");
								String phone = dynamicObject.getString("evalorouttel");
								tableValueSetter.addField("evaluatororg", new Object[]{name});
								tableValueSetter.addField("evaluatororgtele", new Object[]{phone});
								tableValueSetter.addField("orgobjrowid", new Object[]{evaledobj});
								tableValueSetter.addField("orgname", new Object[]{evaledObjMap.get(evaledobj).getString("orgname")});
								tableValueSetter.addField("orgnumber", new Object[]{evaledObjMap.get(evaledobj).getString("orgnumber")});
								tableValueSetter.addField("evalbodynamerealorg", new Object[]{evaluator.get("evalbody.name")});
								tableValueSetter.addField("evalbodyorg", new Object[]{evaluator.get("evalbody.id")});
								tableValueSetter.addField("orgemployeeid", new Object[]{dynamicObject.getLong("id")});
								tableValueSetter.addField("orgdatasource", new Object[]{"2"});
							}
						}
						AbstractFormDataModel model = (AbstractFormDataModel) getModel();
						model.batchCreateNewEntryRow("entryentityorg", tableValueSetter);
						this.getView().updateView("entryentityorg");
					}
				}
			}

			//team组织
			else if (evalmainbody.equals("20")) {
				// Team variant for organisations: the same build as above, without the
				// evaluation-body columns.
				this.getView().getModel().deleteEntryData("entryentityorg");
				Map<Long, DynamicObject> evaledObjMap =objInfoOrgSubEntry.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
				for (DynamicObject evaluator : selectDot) {
					Object evaledobj = evaluator.get("evaledobj");
					DynamicObjectCollection realOutsiderSubEntry = contentDy.getDynamicObjectCollection("realoutsidersubentry");
					DynamicObjectCollection innerEvaluatorCol = evaluator.getDynamicObjectCollection("inevaluator");
					String evaluatorRealString = evaluator.getString("outevaluator_tag");
					if(!innerEvaluatorCol.isEmpty()) {
						List<Long> innerEvalIds = Lists.newArrayListWithExpectedSize(10);
						innerEvaluatorCol.forEach(innerEvaluator -> innerEvalIds.add(innerEvaluator.getDynamicObject("fbasedataid").getLong("id")));
						HRBaseServiceHelper employeHelper = HRBaseServiceHelper.create("hrpi_employee");
						DynamicObject[] inEmployees = employeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", innerEvalIds)});
						List<DynamicObject> innerDyList = Arrays.asList(inEmployees);
						innerDyList.sort(Comparator.comparing(obj -> {
							Object empNumber = obj.get("empnumber");
							return empNumber != null ? empNumber.toString() : "";
						}));
						TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);

						for (DynamicObject object : innerDyList) {
							String name = object.getString("person.name");
							String number = object.getString("empnumber");
							long personId = object.getLong("person.id");
							//获取电话
							DynamicObject[] percontact = HRBaseServiceHelper.create("hrpi_percontact").query("person,phone", new QFilter("person.id", "=", personId).toArray());
							if (percontact.length != 0) {
								Object phone = percontact[0].get("phone");
								tableValueSetter.addField("evaluatororgtele", new Object[]{phone});
							} else {
								tableValueSetter.addField("evaluatororgtele", new Object[]{null});
							}
							tableValueSetter.addField("evaluatororg", new Object[]{name});
							tableValueSetter.addField("evaluatororgnumber", new Object[]{number});
							tableValueSetter.addField("orgobjrowid", new Object[]{evaledobj});
							tableValueSetter.addField("orgname", new Object[]{evaledObjMap.get(evaledobj).getString("orgname")});
							tableValueSetter.addField("orgnumber", new Object[]{evaledObjMap.get(evaledobj).getString("orgnumber")});
							tableValueSetter.addField("orgemployeeid", new Object[]{object.get("id")});
							tableValueSetter.addField("orgdatasource", new Object[]{"1"});
						}
						AbstractFormDataModel model = (AbstractFormDataModel) getModel();
						model.batchCreateNewEntryRow("entryentityorg", tableValueSetter);
						this.getView().updateView("entryentityorg");
					}
					//外部评价者
					if(!evaluatorRealString.isEmpty()){
						TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
						String[] outerIds = evaluatorRealString.split(",");
						List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
						if (!HRStringUtils.equals(outerIds[0].trim(), "")) {
							for (String outerId : outerIds) {
								outerList.add(Long.parseLong(outerId.trim()));
							}
						}
						for (DynamicObject dynamicObject : realOutsiderSubEntry) {
							if (outerList.contains(dynamicObject.getLong("id"))) {
								String name = dynamicObject.getString("evaloroutname");
								String phone = dynamicObject.getString("evalorouttel");
								tableValueSetter.addField("evaluatororg", new Object[]{name});
								tableValueSetter.addField("evaluatororgtele", new Object[]{phone});
								tableValueSetter.addField("orgobjrowid", new Object[]{evaledobj});
								tableValueSetter.addField("orgname", new Object[]{evaledObjMap.get(evaledobj).getString("orgname")});
								tableValueSetter.addField("orgnumber", new Object[]{evaledObjMap.get(evaledobj).getString("orgnumber")});
								tableValueSetter.addField("orgemployeeid", new Object[]{dynamicObject.getLong("id")});
								tableValueSetter.addField("orgdatasource", new Object[]{"2"});
							}
						}
						AbstractFormDataModel model = (AbstractFormDataModel) getModel();
						model.batchCreateNewEntryRow("entryentityorg", tableValueSetter);
						this.getView().updateView("entryentityorg");
					}
				}
			}

		}
	}

	/**
	 * 根据父页面评价内容信息设置组件可见性
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//获取父界面
		DynamicObject contentEntry = getCurEvalContDynObj(this.getView().getParentView());
		String bodyIsVisableKey;
		//如果是指定评价者
		if (HRStringUtils.equals("10", contentEntry.getString("specificevaluator"))) {
			//判断是否主体唯一
			if (HRStringUtils.equals("10", contentEntry.getString("evalmainbody"))) {
				//主体唯一
				bodyIsVisableKey = "one_one";
			} else {
				//主体多个
				bodyIsVisableKey = "one_zero";
			}
		} else {
			//非指定评价者
			bodyIsVisableKey = "zero";
		}
		// bodyIsVisableKey is always one of the three keys put into visibleIdMap, so the pair is
		// never null.
		Pair<Set<String>, Set<String>> initVisibleIdPair = visibleIdMap.get(bodyIsVisableKey);
		//需要隐藏的组件不显示
		//需要显示的组件正常处理
		this.getView().setVisible(true, initVisibleIdPair.getLeft().stream().toArray(String[]::new));
		this.getView().setVisible(false, initVisibleIdPair.getRight().stream().toArray(String[]::new));
		//被评价对象是否为个人
		String evaledObjType = contentEntry.getString("evaledobjtype");
		//是个人
		if (HRStringUtils.equals(evaledObjType, "10")) {
			// Exactly one grid is shown for type "10" or "20". For any other type both grids keep
			// their default visibility.
			this.getView().setVisible(true, new String[]{"entryentity"});
			this.getView().setVisible(false, new String[]{"entryentityorg"});
		}
		//组织
		if (HRStringUtils.equals(evaledObjType, "20")) {
			this.getView().setVisible(true, new String[]{"entryentityorg"});
			this.getView().setVisible(false, new String[]{"entryentity"});

		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The event source is cast to FormOperate to read the key of the operation being run.
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();


		// Only btnok is checked here; every other operation passes straight through.
		if(operateKey.equals("btnok")){
			DynamicObject contentDy = getContentDy();

			// getEntryName picks the same grid that beforeBindData filled for this
			// evaluated-object type.
			EntryGrid entryGrid = this.getControl(this.getEntryName(contentDy));
			int[] selectRows = entryGrid.getSelectRows();
			// With nothing selected, the operation is cancelled before any sub-task query is made.
			if (selectRows == null || selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SetIndicatorPlugin_1", "sihc-soeem-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			String entryName = this.getEntryName(contentDy);
			// removeEvaluator gathers inner evaluators and removeOutor gathers outsiders that need
			// a status check. comEvaluator collects the ones whose sub-task blocks deletion.
			List<Map<Object, Object>> removeEvaluator = new ArrayList<>(10);
			List<Map<Object, Object>> removeOutor = new ArrayList<>(10);
			List<Map<Object, Object>> comEvaluator = new ArrayList<>(10);
			DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
			Object evalmainbody = contentDy.get("evalmainbody");
			DynamicObjectCollection evaluatorrealsubentry = contentDy.getDynamicObjectCollection("evaluatorrealsubentry");
			assert selectRows != null;
			// For each selected dialog row, every content evaluator row is scanned. An inner row
			// is kept once for each content row it matches, together with that content row's id.
			for (int selectRow : selectRows) {
				DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(selectRow);
				if(entryName.equals("entryentity")){
					if(evalmainbody.equals("10")){
						for (DynamicObject object : evaluatorrealsubentry) {
							Object evaledobj = object.get("evaledobj");
							String evalbody = object.getString("evalbody.id");
							Map<Object,Object> Evaluator = new HashMap<>(10);
							Map<Object,Object> out = new HashMap<>(10);
							//内部评价者
							if(dynamicObject.get("perdatasource").equals("1")){
								if(evalbody.equals(dynamicObject.getString("evalbody")) && (evaledobj.equals(dynamicObject.get("perobjrowid")))){
								Evaluator.put("employeeid",dynamicObject.get("employeeid"));
								Evaluator.put("id",object.get("id"));
								Evaluator.put("perobjrowid",dynamicObject.get("perobjrowid"));
								removeEvaluator.add(Evaluator);
								}
							}else {
								// An outsider row is appended on every pass of the inner loop.
								// With three content rows, the same outsider map is added three
								// times; the status query returns the same result each time, and
								// the name de-duplication below merges the repeats.
								out.put("employeeid",dynamicObject.get("employeeid"));
								out.put("perobjrowid",dynamicObject.get("perobjrowid"));
								removeOutor.add(out);
							}
						}
					}else if(evalmainbody.equals("20")){
						//共同被评价人
						for (DynamicObject object : evaluatorrealsubentry) {
							Object evaledobj = object.get("evaledobj");
							Map<Object,Object> Evaluator = new HashMap<>(10);
							Map<Object,Object> out = new HashMap<>(10);
							//内部评价者
							if(dynamicObject.get("perdatasource").equals("1")){
								if(evaledobj.equals(dynamicObject.get("perobjrowid"))){
									Evaluator.put("employeeid",dynamicObject.get("employeeid"));
									Evaluator.put("id",object.get("id"));
									Evaluator.put("perobjrowid",dynamicObject.get("perobjrowid"));
									removeEvaluator.add(Evaluator);
								}
							}else {
								out.put("employeeid",dynamicObject.get("employeeid"));
								out.put("perobjrowid",dynamicObject.get("perobjrowid"));
								removeOutor.add(out);
							}
						}
					}
				}else if(entryName.equals("entryentityorg")) {
					if (evalmainbody.equals("10")) {
						for (DynamicObject object : evaluatorrealsubentry) {
							Object evaledobj = object.get("evaledobj");
							String evalbody = object.getString("evalbody.id");
							Map<Object, Object> out = new HashMap<>(10);
							Map<Object, Object> Evaluator = new HashMap<>(10);
							//内部评价者
							if(dynamicObject.get("orgdatasource").equals("1")){
								if(evalbody.equals(dynamicObject.getString("evalbodyorg")) && (evaledobj.equals(dynamicObject.get("orgobjrowid")))){
									Evaluator.put("employeeid",dynamicObject.get("orgemployeeid"));
									Evaluator.put("id",object.get("id"));
									// Org values are stored under the person key names, so the
									// status checks and the message-building code read both grids
									// the same way.
									Evaluator.put("perobjrowid",dynamicObject.get("orgobjrowid"));
									removeEvaluator.add(Evaluator);
								}
							}else {
								out.put("employeeid",dynamicObject.get("orgemployeeid"));
								out.put("perobjrowid",dynamicObject.get("orgobjrowid"));
								removeOutor.add(out);
							}

						}
					}else if (evalmainbody.equals("20")) {
						for (DynamicObject object : evaluatorrealsubentry) {
							Object evaledobj = object.get("evaledobj");
							Map<Object,Object> out = new HashMap<>(10);
							Map<Object,Object> Evaluator = new HashMap<>(10);
							//内部评价者
							if(dynamicObject.get("orgdatasource").equals("1")) {
								if (evaledobj.equals(dynamicObject.get("orgobjrowid"))) {
									Evaluator.put("employeeid", dynamicObject.get("orgemployeeid"));
									Evaluator.put("id", object.get("id"));
									Evaluator.put("perobjrowid", dynamicObject.get("orgobjrowid"));
									removeEvaluator.add(Evaluator);
								}
							}else {
								out.put("employeeid",dynamicObject.get("orgemployeeid"));
								out.put("perobjrowid",dynamicObject.get("orgobjrowid"));
								removeOutor.add(out);
							}
						}
					}
				}
			}
			if(!removeEvaluator.isEmpty()){

				for (Map<Object, Object> evaluator : removeEvaluator) {
					// Finds the sub-task by the inner employee, this content row and the content
					// evaluator row id. Only status "C" or "D" blocks deletion; any other status,
					// or no sub-task at all, lets the evaluator be removed.
					DynamicObject subTask = BES_EVALSUBTASK_HELPER.queryOne("taskstatus", new QFilter[]{new QFilter("evalinternalper", "=", evaluator.get("employeeid")), new QFilter("taskcontentid", "=", contentDy.get("id")),new QFilter("evaluatorrealentryid", "=", evaluator.get("id"))});
					if (subTask != null) {
						String subTaskStatus = subTask.getString("taskstatus");
						if (!HRStringUtils.equals(subTaskStatus,"C") && !HRStringUtils.equals(subTaskStatus,"D")) {
							continue;
						}
						comEvaluator.add(evaluator);
					}


				}
			}
			if(!removeOutor.isEmpty()){
				for (Map<Object, Object> outor : removeOutor) {
					// Outsiders are looked up by content and outsider row id only (employeeid
					// holds the outsider row id), with the same "C"/"D" rule.
					DynamicObject subTask = BES_EVALSUBTASK_HELPER.queryOne("taskstatus", new QFilter[]{new QFilter("taskcontentid", "=", contentDy.get("id")),new QFilter("evaloutsiderentryid", "=", outor.get("employeeid"))});
					if (subTask != null) {
						String subTaskStatus = subTask.getString("taskstatus");
						if (!HRStringUtils.equals(subTaskStatus,"C") && !HRStringUtils.equals(subTaskStatus,"D")) {
							continue;
						}
						comEvaluator.add(outor);
					}


				}
			}
			// If even one blocked evaluator exists, the whole deletion is cancelled, including any
			// rows that would be allowed.
			if(!comEvaluator.isEmpty()){
				Map<String,String> emNameNumberMap = Maps.newLinkedHashMap();
				ArrayList<Object> evaluatorNameList = new ArrayList<>(10);
				Set<String> objects = new HashSet<>(10);
				List<DynamicObject> comDot = new ArrayList<>(10);
				if(!comEvaluator.isEmpty()){
					// Maps each blocked key back to the dialog rows with the same evaluator and
					// evaluated object, so names, numbers and phones can be shown. One key can
					// match several rows.
					for (Map<Object, Object> evaluator : comEvaluator) {
						if(entryName.equals("entryentity")){
							for (DynamicObject object : dynamicObjectCollection) {
								if(object.get("employeeid").equals(evaluator.get("employeeid")) && (object.get("perobjrowid").equals(evaluator.get("perobjrowid")))){
									comDot.add(object);
								}
							}
						}else {
							for (DynamicObject object : dynamicObjectCollection) {
								if(object.get("orgemployeeid").equals(evaluator.get("employeeid")) && (object.get("orgobjrowid").equals(evaluator.get("perobjrowid")))){
									comDot.add(object);
								}
							}
						}
					}
					if(entryName.equals("entryentity")) {
						// The name plus employee id is recorded once per distinct evaluator. A
						// name that then occurs twice in evaluatorNameList belongs to two
						// different people.
						for (DynamicObject object : comDot) {
							if (!objects.contains(object.getString("evaluator") + object.getString("employeeid"))) {
								objects.add(object.getString("evaluator") + object.getString("employeeid"));
								evaluatorNameList.add(object.get("evaluator"));
							}

							// Each entry is keyed by employee number for inner evaluators and by
							// phone for outsiders. The LinkedHashMap drops repeated keys and keeps
							// first-seen order.
							if (object.get("perdatasource").equals("1")) {
								emNameNumberMap.put(object.getString("evaluatornumber"), object.getString("evaluator"));
							} else {
								emNameNumberMap.put(object.getString("evaluatortele"), object.getString("evaluator"));
							}
						}
					}else{

						for (DynamicObject object : comDot) {
							if (!objects.contains(object.getString("evaluatororg") + object.getString("orgemployeeid"))) {
								objects.add(object.getString("evaluatororg") + object.getString("orgemployeeid"));
								evaluatorNameList.add(object.get("evaluatororg"));
							}

							if (object.get("orgdatasource").equals("1")) {
								emNameNumberMap.put(object.getString("evaluatororgnumber"), object.getString("evaluatororg"));
							} else {
								emNameNumberMap.put(object.getString("evaluatororgtele"), object.getString("evaluatororg"));
							}
						}
					}
				}
				StringBuilder evaluator = new StringBuilder();
				String infos = "";
				int index = 0;
				Set<Map.Entry<String, String>> entries = emNameNumberMap.entrySet();
				int size = entries.size();
				// Shared names get their number or phone appended, and "、" goes between entries
				// but not after the last. Example: entries N1→A, N2→A, N3→B with list [A, A, B]
				// give “A(N1)”、“A(N2)”、“B”.
				for (Map.Entry<String, String> entry:emNameNumberMap.entrySet()) {
					String evaluatorName = entry.getValue();
					if (Collections.frequency(evaluatorNameList, evaluatorName) > 1) {
						infos = entry.getKey();
						if (index==size-1){
							evaluator.append("“").append(evaluatorName).append("(").append(infos).append(")").append("”");
						}else {
							evaluator.append("“").append(evaluatorName).append("(").append(infos).append(")").append("”").append("、");
						}
					}else{
						if (index==size-1){
							evaluator.append("“").append(evaluatorName).append("”");
						}else {
							evaluator.append("“").append(evaluatorName).append("”").append("、");
						}
					}
					index++;

				}

				// The joined string fills the %s in the tip, and cancelling stops the operation so
				// afterDoOperation does not return the rows.
				this.getView().showTipNotification(ResManager.loadKDString("评价者%s已经进行了评价，不能删除。", "SetIndicatorPlugin_1", "sihc-soeem-formplugin", new Object[]{evaluator.toString()}));
				args.setCancel(true);
				return;
			}
		}


	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Reads the grid selection again and builds one map per selected row for the parent.
		if(operateKey.equals("btnok")){
			DynamicObject contentDy = getContentDy();

			EntryGrid entryGrid = this.getControl(this.getEntryName(contentDy));
			int[] selectRows = entryGrid.getSelectRows();
			String entryName = this.getEntryName(contentDy);
			DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
			List<Map<Object, Object>> objects = new ArrayList<>(selectRows.length);
			Object evalmainbody = contentDy.get("evalmainbody");
			for (int selectRow : selectRows) {
				DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(selectRow);
				// Org rows are returned under the person key names (evaledobj, employeeid,
				// perdatasource), so the parent reads both grids the same way. evalbody is
				// included only when evalmainbody is "10".
				Map<Object, Object> map = new HashMap<>(16);
				if(entryName.equals("entryentity")){
					map.put("evaledobj",dynamicObject.get("perobjrowid"));
					map.put("employeeid",dynamicObject.get("employeeid"));
					map.put("perdatasource",dynamicObject.get("perdatasource"));
					if(evalmainbody.equals("10")){
						map.put("evalbody",dynamicObject.get("evalbody"));
					}
					objects.add(map);
				}else if(entryName.equals("entryentityorg")){
					map.put("evaledobj",dynamicObject.get("orgobjrowid"));
					map.put("employeeid",dynamicObject.get("orgemployeeid"));
					map.put("perdatasource",dynamicObject.get("orgdatasource"));
					if(evalmainbody.equals("10")){
						map.put("evalbody",dynamicObject.get("evalbodyorg"));
					}
					objects.add(map);
				}
			}
			// Returns the maps in the order of the selected row indexes.
			this.getView().returnDataToParent(objects);
		}


	}

	/**
	 * 根据被评价对象获取分录name
	 *
	 * @param contentDy
	 * @return
	 */
	private String getEntryName(DynamicObject contentDy) {
		// Only "10" selects the person grid; "20", null and any other value all select the org
		// grid.
		String evaledObjType = contentDy.getString("evaledobjtype");
		if (HRStringUtils.equals(evaledObjType, "10")) {
			return "entryentity";
		}
		return "entryentityorg";
	}

	/**
	 * 获取评价内容信息
	 *
	 * @return
	 */
	private DynamicObject getContentDy() {
		// The content entry is read from the view two levels above this dialog, not from the
		// direct parent.
		IFormView parentView = this.getView().getParentView().getParentView();
		IDataModel parentViewModel = parentView.getModel();
		// contententryentityid must be passed by the opener as a Long, or the cast fails. The
		// helper uses it to pick the matching row out of contententryentity.
		Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contententryentityid");
		DynamicObjectCollection contententryEntity = parentViewModel.getEntryEntity("contententryentity");
		return TaskAddevalIndicatorHelper.getContentDy(contententryEntity, contentId);
	}

}
