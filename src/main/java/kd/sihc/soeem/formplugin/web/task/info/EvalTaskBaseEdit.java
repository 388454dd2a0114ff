/*
 * Drives a five-step wizard form for creating and editing an evaluation task: basic info,
 * evaluation content, evaluated objects, evaluators, then preview and finish. A static guide maps
 * each tab to an activation function that rebuilds that step's card entry from the content rows,
 * selects a card and embeds a child form for it in a container. The nextstep, prevstep and finish
 * operations pass through beforeDoOperation, which validates or cancels and may show a confirm
 * box, and then afterDoOperation, which moves the focused tab. A cancelled operation is re-invoked
 * from confirmCallBack after the user answers Yes. State kept between requests lives in the page
 * cache: the current tab, the selected content row, one-shot confirm flags, a serialized
 * validation callback, the baseline anonymity value, the last embedded page id and a next-step
 * failure flag.
 */
package kd.sihc.soeem.formplugin.web.task.info;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskAnonymousReviewerCheckHelper;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskContCheckHelper;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskEvaluatorRealCheckHelper;
import kd.hrmp.bes.business.domain.config.EvalParamConfigService;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetGroupHelper;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetObHelper;
import kd.hrmp.bes.business.domain.setindicator.EvalSubOptsSeqService;
import kd.hrmp.bes.business.domain.setindicator.ISetIndicatorGroupSeqService;
import kd.hrmp.bes.business.domain.setindicator.SetIndicatorGroupSeqServiceImpl;
import kd.hrmp.bes.common.dto.CheckValidateMsg;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.hrmp.bes.common.enums.EvalTaskStartTypeEnum;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.fun.KdBiFunction;
import kd.sihc.soeem.business.domain.msg.EvalMsgSendDomainService;
import kd.sihc.soeem.business.domain.servicehelper.SoeemServiceFactory;
import kd.sihc.soeem.business.domain.setanonevaluator.SetAnonEvaluatorHelper;
import kd.sihc.soeem.common.constants.task.info.EvalTaskInfoConstants;
import kd.sihc.soeem.formplugin.web.task.helper.AnonEvaluatorHelper;
import kd.sihc.soeem.formplugin.web.task.helper.RealEvaluatorHelper;

import org.apache.commons.lang3.tuple.Pair;

public class EvalTaskBaseEdit extends HRDataBaseEdit
                implements EvalTaskInfoConstants, RowClickEventListener {

  /**
   * Shared by every instance of this plugin because it is static. The static block fills it once
   * with the five tab nodes, and click and the operation handlers query it for the next, previous
   * and current steps.
   */
  private static final EvalTaskGuide GUIDE = new EvalTaskGuide("tabap_guide");
  /**
   * Exists only to supply the activation lambdas for the static guide. Those lambdas run against
   * whatever view the guide passes in, so they must reach state only through their formView
   * argument, never through this.getView() or this.getPageCache().
   */
  private static final EvalTaskBaseEdit INSTANCE = new EvalTaskBaseEdit();
  private static final EvalSubOptsSeqService EVAL_SUBOPTSSEQSERVICE = new EvalSubOptsSeqService();
  private static final ISetIndicatorGroupSeqService SET_INDICATOR_GROUP_SEQ_SERVICE =
                  new SetIndicatorGroupSeqServiceImpl();
  /**
   * Page-cache key for the pageId of the child form most recently shown by
   * doSelectCardEntryCertAssessment or doSelectCardEntrySetEvaltor. saveValidateCertAssessment and
   * showFieldTip use it to find the child view. The evaluated-object and preview pages do not
   * update it, so it keeps pointing at the last content or evaluator page.
   */
  public static final String CUR_SHOW_PAGE_ID = "cur_show_page_id";
  private static final Log LOG = LogFactory.getLog(EvalTaskBaseEdit.class);
  /**
   * Confirm-box callback id for the content validation warning (note type 2). confirmCallBack
   * matches it to carry on with nextstep.
   */
  private static final String SCOREINDICATORSETSAVECHECKCONFRIM = "scoreindicatorsetsavecheckconfrim";
  /**
   * Page-cache key holding the Base64-serialized KdBiFunction taken from a type-2 validation
   * result. It survives the round trip to confirmCallBack, where it is deserialized and applied.
   */
  private static final String CALLBACKFUN = "callbackfun";
  /**
   * Page-cache key for the Base64-serialized parameter map passed to that callback. When it is
   * absent, the callback gets an empty map.
   */
  private static final String CALLBACKFUNPARAM = "callbackfunparam";

  /*
   * 向导步骤
   */
  static {
    // The guide is cleared before nodes are added. The order of the addGuideNode calls below sets
    // the step order that next and previous navigation follows: basic info, content, evaluated
    // objects, evaluators, preview and finish.
    GUIDE.clear();
    GUIDE.addGuideNode(
            "tab_baseinfo",
            "guideindex_baseinfo",
            "guidetitle_baseinfo",
            INSTANCE.activeBaseInfoFun());
    GUIDE.addGuideNode(
            "tab_certassessment",
            "guideindex_certass",
            "guidetitle_certass",
            INSTANCE.activeCertAssFun());
    GUIDE.addGuideNode(
            "tab_setassessper",
            "guideindex_setobj",
            "guidetitle_setobj",
            INSTANCE.activeSetAssObjFun());
    GUIDE.addGuideNode(
            "tab_setevalper",
            "guideindex_seteval",
            "guidetitle_seteval",
            INSTANCE.activeSetEvalFun());
    GUIDE.addGuideNode(
            "tab_previewandfinish",
            "guideindex_prevfin",
            "guidetitle_prevfin",
            INSTANCE.activeFinishAndPreviewFun());
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String name = e.getProperty().getName();
    if (name.equals("autostart")) {
      Object autostart = this.getView().getModel().getValue("autostart");
      if (autostart.equals("0")) {
        this.getView().getModel().setValue("startdate", null);
        this.getView().setEnable(Boolean.valueOf(false), new String[] {"startdate"});
      } else if (autostart.equals("1")) {
        this.getView().setEnable(Boolean.valueOf(true), new String[] {"startdate"});
      }
    }
    if (HRStringUtils.equals(name, "realorcryptonym")) {
      // Only the first change in the set is read; a null new value leaves the baseline cache
      // untouched.
      ChangeData changeData = e.getChangeSet()[0];
      Object newValue = changeData.getNewValue();
      if (newValue != null) {
        putRealOrCryptonOldValueToCache(newValue.toString());
      }
    }
  }

  /**
   * Write-once until cleared: a value is stored only when the key is empty, so later edits cannot
   * overwrite the baseline that isRealOrCryptonChange compares against.
   * cleanRealOrCryptonOldValueToCache resets it.
   */
  private void putRealOrCryptonOldValueToCache(IPageCache pageCache, String oldValue) {
    String oldVal = pageCache.get("realorcrypton_oldvalue");
    if (HRStringUtils.isEmpty(oldVal)) {
      pageCache.put("realorcrypton_oldvalue", oldValue);
    }
  }

  /**
   * Convenience overload that writes through this plugin's own page cache. The static guide
   * lambdas use the IPageCache overload instead.
   */
  private void putRealOrCryptonOldValueToCache(String oldValue) {
    IPageCache pageCache = getPageCache();
    putRealOrCryptonOldValueToCache(pageCache, oldValue);
  }

  /**
   * Called after the user confirms an anonymity change, so the next visit to the basic-info step
   * takes a fresh baseline.
   */
  private void cleanRealOrCryptonOldValueToCache() {
    getPageCache().put("realorcrypton_oldvalue", null);
  }

  /**
   * Returns false when no baseline is cached. Otherwise it compares the baseline with the current
   * realorcryptonym value. For example, a baseline of "1" and a current value of "2" gives true,
   * while "2" and "2" gives false.
   */
  private boolean isRealOrCryptonChange() {
    String str = getPageCache().get("realorcrypton_oldvalue");
    if (HRStringUtils.isEmpty(str)) {
      return false;
    }
    return !HRStringUtils.equals(str, getModelValStr("realorcryptonym"));
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    Object autostart = this.getView().getModel().getValue("autostart");
    if (autostart.equals("0")) {
      this.getView().setEnable(Boolean.valueOf(false), new String[] {"startdate"});
    }
  }

  /** 基本信息激活动作 */
  private Function<IFormView, Boolean> activeBaseInfoFun() {
    // Activation for the basic-info step. In VIEW, Modify and Close are shown; otherwise Next and
    // Cancel are shown. Previous, Finish and Save are always hidden on the first step. advconap is
    // editable only outside VIEW, and org, adminorg and evalscen are locked in EDIT.
    return formView -> {

      OperationStatus status = formView.getFormShowParameter().getStatus();

      // 按钮
      formView.setVisible(status == OperationStatus.VIEW, "btn_modify", "btn_close");
      formView.setVisible(status != OperationStatus.VIEW, "btn_nextstep", "btn_cancel");
      formView.setVisible(Boolean.FALSE, "btn_prevstep", "btn_finish", "btn_save");
      // Runs after the setVisible calls above so the task-status rule has the last word on
      // btn_modify in VIEW.
      setModifyVisibleByTaskStatus(formView);

      formView.setEnable(Boolean.valueOf(status != OperationStatus.VIEW), "advconap");
      formView.setEnable(
              Boolean.valueOf(status != OperationStatus.EDIT), "org", "adminorg", "evalscen");

      // 编辑状态下缓存匿名方式的旧值
      if (status == OperationStatus.EDIT) {
        Object realOrCryptonFlag = formView.getModel().getValue("realorcryptonym");
        if (Objects.nonNull(realOrCryptonFlag)) {
          putRealOrCryptonOldValueToCache(formView.getPageCache(), String.valueOf(realOrCryptonFlag));
        }
      }
      return Boolean.TRUE;
    };
  }

  /** 添加测评内容->初始化单据体相关事件显示 */
  private Function<IFormView, Boolean> activeCertAssFun() {
    // Activation for the content step. It guarantees at least one content row, mirrors all content
    // rows into cardentry_certass, selects card 0 (which embeds soeem_evalcontent), and sets the
    // navigation buttons.
    return formView -> {
      AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();

      // 默认显示一条内容信息
      if (CollectionUtils.isEmpty(model.getEntryEntity("contententryentity"))) {
        // insertContentRow fills the new row with a generated id, the next CPNR code, the default
        // name, and anonymity settings from the parameter config when one exists.
        insertContentRow(formView, 1);
      }
      // 渲染单据体
      renderCardEntryCertAssessment(formView);
      // 选择第一条单据体内容
      doSelectCardEntryCertAssessment(formView, 0);
      // 按钮
      OperationStatus status = formView.getFormShowParameter().getStatus();
      formView.setVisible(status == OperationStatus.VIEW, "btn_modify", "btn_close");
      formView.setVisible(status != OperationStatus.VIEW, "btn_nextstep", "btn_prevstep", "btn_cancel");
      formView.setVisible(Boolean.FALSE, "btn_finish", "btn_save");
      // flexpanelap1 is hidden only in VIEW with exactly one content row; every other case shows
      // it.
      if (OperationStatus.VIEW == status
              && model.getEntityEntity("contententryentity").size() == 1) {
        formView.setVisible(Boolean.FALSE, "flexpanelap1");
      } else {
        formView.setVisible(Boolean.TRUE, "flexpanelap1");
      }
      setModifyVisibleByTaskStatus(formView);
      return Boolean.TRUE;
    };
  }

  /** 设置测评对象->初始化单据体相关事件显示 */
  private Function<IFormView, Boolean> activeSetAssObjFun() {
    // Activation for the evaluated-object step. In VIEW it first runs the content check. A failure
    // whose note type is not 2 shows a hint and returns FALSE instead of rendering; type-2 results
    // are warnings and do not block viewing.
    return formView -> {
      // 查看状态下，校验绩效指标与分值信息设置是否完善（确认类提示跳过）
      OperationStatus status = formView.getFormShowParameter().getStatus();
      if (status == OperationStatus.VIEW) {
        DynamicObject dataEntity = formView.getModel().getDataEntity(true);
        CheckValidateMsg checkValidateMsg =
                EvalTaskContCheckHelper.scoreIndicatorSetSaveCheck(dataEntity);
        if (!checkValidateMsg.getPass() && checkValidateMsg.getNoteType() != 2) {
          formView.showTipNotification(
                  ResManager.loadKDString(
                          "测评任务创建还未到该步骤，请点击修改进行信息完善。",
                          "EvalTaskBaseEdit_11", "sihc-soeem-formplugin", new Object[0]));
          return Boolean.FALSE;
        }
      }

      AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();

      DynamicObjectCollection contentEntry = model.getEntryEntity("contententryentity");
      // Skipped when there are no content rows, which leaves the card entry as it was. Otherwise
      // the card rows are rebuilt from scratch with the content row ids, so a card row's id is
      // also the id of its content row, and that id is passed to the child form.
      if (!CollectionUtils.isEmpty(contentEntry)) {
        // 删除单据体已有数据（相当于初始化）
        model.deleteEntryData("cardentry_setevalobj");
        // 拷贝添加内容信息到测评对象单据体
        TableValueSetter cardEntryTVS = new TableValueSetter();
        for (DynamicObject contentDO : contentEntry) {
          cardEntryTVS
                  .addField("id", contentDO.get("id"))
                  .addField("select_setevalobj", contentDO.getString("contentname"))
                  .addField("notselect_setevalobj", contentDO.getString("contentname"));
        }
        model.batchCreateNewEntryRow("cardentry_setevalobj", cardEntryTVS);
      }

      // 默认加载第一行
      doSelectCardEntrySetEvalObj(formView, 0);

      // 按钮
      formView.setVisible(status == OperationStatus.VIEW, "btn_modify", "btn_close");
      formView.setVisible(status != OperationStatus.VIEW, "btn_nextstep", "btn_prevstep", "btn_cancel");
      formView.setVisible(Boolean.FALSE, "btn_finish", "btn_save");
      setModifyVisibleByTaskStatus(formView);
      // flexpanelap15 is hidden only when there is exactly one content row; with zero or several
      // rows it is shown.
      if (!CollectionUtils.isEmpty(contentEntry) && contentEntry.size() == 1) {
        formView.setVisible(Boolean.FALSE, "flexpanelap15");
      } else {
        formView.setVisible(Boolean.TRUE, "flexpanelap15");
      }

      return Boolean.TRUE;
    };
  }

  /**
   * Shows the selected layout on row rowIndex and the unselected layout on every other row. It
   * then embeds soeem_setbyevalobject in show_setevalobj with the parent status, the selected
   * content id, the first-access flag and the task id. If rowIndex matches no row, for example
   * when the entry is empty, the content id passed is 0.
   */
  private void doSelectCardEntrySetEvalObj(IFormView formView, int rowIndex) {
    CardEntry cardEntry = (CardEntry) formView.getControl("cardentry_setevalobj");
    Object entryRowId = 0;
    DynamicObject[] entryRows = cardEntry.getEntryData().getDataEntitys();
    for (int row = 0; row < entryRows.length; row++) {
      if (row == rowIndex) {
        cardEntry.setChildVisible(
                Boolean.FALSE, row, new String[] {"notselectflex_setassobj"});
        cardEntry.setChildVisible(
                Boolean.TRUE, row, new String[] {"selectflex_setassobj"});
        entryRowId = entryRows[row].get("id");
      } else {
        cardEntry.setChildVisible(
                Boolean.FALSE, row, new String[] {"selectflex_setassobj"});
        cardEntry.setChildVisible(
                Boolean.TRUE, row, new String[] {"notselectflex_setassobj"});
      }
    }
    boolean firstAccess = isFirstAccessTab(formView);
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.getOpenStyle().setShowType(ShowType.InContainer);
    showParameter.getOpenStyle().setTargetKey("show_setevalobj");
    showParameter.setFormId("soeem_setbyevalobject");
    showParameter.setStatus(formView.getFormShowParameter().getStatus());
    showParameter.setCustomParam("contententryentityid", entryRowId);
    showParameter.setCustomParam("firstAccess", firstAccess);
    showParameter.setCustomParam("evalTaskId", formView.getModel().getValue("id"));
    formView.showForm(showParameter);
  }

  /** 设置评价者->初始化单据体相关事件显示 */
  private Function<IFormView, Boolean> activeSetEvalFun() {
    // Activation for the evaluator step. In VIEW the checks are chained: the evaluated-object
    // check runs only if the content check passed, so the first failing check decides whether the
    // step is blocked. As before, type-2 results do not block.
    return formView -> {
      // 查看状态下，校验测评内容及测评对象信息设置是否完善（确认类提示跳过）
      OperationStatus status = formView.getFormShowParameter().getStatus();
      if (status == OperationStatus.VIEW) {
        DynamicObject dataEntity = formView.getModel().getDataEntity(true);
        CheckValidateMsg checkValidateMsg =
                EvalTaskContCheckHelper.scoreIndicatorSetSaveCheck(dataEntity);
        if (checkValidateMsg.getPass()) {
          checkValidateMsg = EvalTaskSetObHelper.setObInfoIsEmpty(dataEntity);
        }
        if (!checkValidateMsg.getPass() && checkValidateMsg.getNoteType() != 2) {
          formView.showTipNotification(
                  ResManager.loadKDString(
                          "测评任务创建还未到该步骤，请点击修改进行信息完善。",
                          "EvalTaskBaseEdit_11", "sihc-soeem-formplugin", new Object[0]));
          return Boolean.FALSE;
        }
      }
      AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();

      DynamicObjectCollection contentEntry = model.getEntryEntity("contententryentity");
      // Rebuilds cardentry_setevaltor from the content rows, using the same id-sharing scheme as
      // the evaluated-object step.
      if (!CollectionUtils.isEmpty(contentEntry)) {
        // 删除单据体已有数据（相当于初始化）
        model.deleteEntryData("cardentry_setevaltor");
        // 拷贝添加内容信息到评价者单据体
        TableValueSetter cardEntryTVS = new TableValueSetter();
        for (DynamicObject contentDO : contentEntry) {
          cardEntryTVS
                  .addField("id", contentDO.get("id"))
                  .addField("select_setevaltor", contentDO.getString("contentname"))
                  .addField("notselect_setevaltor", contentDO.getString("contentname"));
        }
        model.batchCreateNewEntryRow("cardentry_setevaltor", cardEntryTVS);
      }

      // 默认加载第一行
      doSelectCardEntrySetEvaltor(formView, 0);

      // 按钮处理
      formView.setVisible(status == OperationStatus.VIEW, "btn_modify", "btn_close");
      formView.setVisible(status != OperationStatus.VIEW, "btn_nextstep", "btn_prevstep", "btn_cancel");
      formView.setVisible(Boolean.FALSE, "btn_finish", "btn_save");
      setModifyVisibleByTaskStatus(formView);

      // flexpanelap151 is hidden only when there is exactly one content row.
      if (!CollectionUtils.isEmpty(contentEntry) && contentEntry.size() == 1) {
        formView.setVisible(Boolean.FALSE, "flexpanelap151");
      } else {
        formView.setVisible(Boolean.TRUE, "flexpanelap151");
      }
      return Boolean.TRUE;
    };
  }

  /**
   * Picks the child form from realorcryptonym. A null value or "2" counts as anonymous; any other
   * value counts as real-name. In anonymous mode the card list is hidden and one
   * soeem_setanonyevaluator page gets the ids of all content rows at once. In real-name mode the
   * card list is shown and soeem_evaluatorreal gets only the selected content id.
   */
  private void doSelectCardEntrySetEvaltor(IFormView formView, int rowIndex) {

    // 获取测评任务中匿名类型
    Object value = formView.getModel().getValue("realorcryptonym");
    boolean isAnonymous = true;
    if (value != null) {
      isAnonymous = HRStringUtils.equals(String.valueOf(value), "2");
    }

    CardEntry cardEntry = (CardEntry) formView.getControl("cardentry_setevaltor");
    Object entryRowId = 0;
    DynamicObject[] entryRows = cardEntry.getEntryData().getDataEntitys();
    // The ids of every row are collected whether or not the row is selected, because the anonymous
    // page works across all contents.
    List<Long> entryRowIdList = new ArrayList<>(entryRows.length);
    for (int row = 0; row < entryRows.length; row++) {
      if (row == rowIndex) {
        cardEntry.setChildVisible(
                Boolean.FALSE, row, new String[] {"notselectflex_setevaltor"});
        cardEntry.setChildVisible(
                Boolean.TRUE, row, new String[] {"selectflex_setevaltor"});
        entryRowId = entryRows[row].getLong("id");
      } else {
        cardEntry.setChildVisible(
                Boolean.FALSE, row, new String[] {"selectflex_setevaltor"});
        cardEntry.setChildVisible(
                Boolean.TRUE, row, new String[] {"notselectflex_setevaltor"});
      }
      entryRowIdList.add(entryRows[row].getLong("id"));
    }
    boolean firstAccess = isFirstAccessTab(formView);
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.getOpenStyle().setShowType(ShowType.InContainer);
    showParameter.getOpenStyle().setTargetKey("show_setevaltor");
    if (isAnonymous) {
      formView.setVisible(Boolean.FALSE, "cardentry_setevaltor");
      showParameter.setFormId("soeem_setanonyevaluator");
      showParameter.setCustomParam("contententryentityids", entryRowIdList);
    } else {
      formView.setVisible(Boolean.TRUE, "cardentry_setevaltor");
      showParameter.setCustomParam("contententryentityid", entryRowId);
      showParameter.setFormId("soeem_evaluatorreal");
    }
    showParameter.setStatus(formView.getFormShowParameter().getStatus());
    showParameter.setCustomParam("firstAccess", firstAccess);
    showParameter.setCustomParam("evalTaskId", formView.getModel().getValue("id"));

    // The page id is recorded before showForm so that showFieldTip after nextstep can reach this
    // embedded page, for example to flag an empty evaluatornummax.
    formView.getPageCache().put(CUR_SHOW_PAGE_ID, showParameter.getPageId());
    formView.showForm(showParameter);
  }

  /** 结束及预览->初始化单据体相关事件显示 */
  private Function<IFormView, Boolean> activeFinishAndPreviewFun() {
    // Activation for the final step. In VIEW the checks run in order: content, evaluated objects,
    // then evaluators. For flag "1" it runs the real-name check and then the outside-evaluator
    // check; for flag "2" it runs the anonymous reviewer check; any other flag skips the evaluator
    // checks.
    return formView -> {
      OperationStatus status = formView.getFormShowParameter().getStatus();
      if (status == OperationStatus.VIEW) {
        DynamicObject dataEntity = formView.getModel().getDataEntity(true);
        CheckValidateMsg checkValidateMsg =
                EvalTaskContCheckHelper.scoreIndicatorSetSaveCheck(dataEntity);
        if (checkValidateMsg.getPass()) {
          checkValidateMsg = EvalTaskSetObHelper.setObInfoIsEmpty(dataEntity);
        }
        if (checkValidateMsg.getPass()) {
          String anonymousFlag = dataEntity.getString("realorcryptonym");
          if (HRStringUtils.equals(anonymousFlag, "1")) {
            checkValidateMsg = EvalTaskEvaluatorRealCheckHelper.evaluatorSaveCheck(dataEntity);
            if (checkValidateMsg.getPass()) {
              checkValidateMsg =
                      EvalTaskEvaluatorRealCheckHelper.outEvaluatorSaveValid(dataEntity);
            }
          }
          if (HRStringUtils.equals(anonymousFlag, "2")) {
            checkValidateMsg =
                    EvalTaskAnonymousReviewerCheckHelper.setAnonymousReviewerSaveCheck(dataEntity);
          }
        }
        if (!checkValidateMsg.getPass() && checkValidateMsg.getNoteType() != 2) {
          formView.showTipNotification(
                  ResManager.loadKDString(
                          "测评任务创建还未到该步骤，请点击修改进行信息完善。",
                          "EvalTaskBaseEdit_11", "sihc-soeem-formplugin", new Object[0]));
          return Boolean.FALSE;
        }
      }

      AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();

      DynamicObjectCollection contentEntry = model.getEntryEntity("contententryentity");
      if (!CollectionUtils.isEmpty(contentEntry)) {
        // 删除单据体已有数据（相当于初始化）
        model.deleteEntryData("cardentry_previewfinish");
        // 拷贝添加内容信息到预览单据体
        TableValueSetter cardEntryTVS = new TableValueSetter();
        for (DynamicObject contentDO : contentEntry) {
          cardEntryTVS
                  .addField("id", contentDO.get("id"))
                  .addField("select_previewfinish", contentDO.getString("contentname"))
                  .addField("notselect_previewfinish", contentDO.getString("contentname"));
        }
        model.batchCreateNewEntryRow("cardentry_previewfinish", cardEntryTVS);
      }

      // 默认加载第一行
      doSelectCardEntryPreviewAndFinish(formView, 0);

      // 按钮状态
      formView.setVisible(status == OperationStatus.VIEW, "btn_modify", "btn_close");
      // The last step swaps Next for Save. Finish is first forced visible and then, a few lines
      // down, restricted by task status.
      formView.setVisible(status != OperationStatus.VIEW, "btn_save", "btn_prevstep", "btn_cancel");
      formView.setVisible(Boolean.FALSE, "btn_nextstep");
      formView.setVisible(Boolean.TRUE, "btn_finish");
      setModifyVisibleByTaskStatus(formView);
      String taskStatus = String.valueOf(formView.getModel().getValue("evaltaskstatus"));
      EvalTaskStatusEnum taskStatusEnum = EvalTaskStatusEnum.getEnumByCode(taskStatus);
      // This runs after setModifyVisibleByTaskStatus and overrides the earlier TRUE, so Finish
      // stays visible only while the task is ON_HOLD, in every form status.
      formView.setVisible(taskStatusEnum == EvalTaskStatusEnum.ON_HOLD, "btn_finish");
      // flexpanelap152 is hidden only when there is exactly one content row.
      if (!CollectionUtils.isEmpty(contentEntry) && contentEntry.size() == 1) {
        formView.setVisible(Boolean.FALSE, "flexpanelap152");
      } else {
        formView.setVisible(Boolean.TRUE, "flexpanelap152");
      }
      return Boolean.TRUE;
    };
  }

  /**
   * Same selection toggling as the other steps, using the preview card's child keys as they are
   * named. It embeds soeem_evaltaskpreview in show_previewfinish for the selected content id, with
   * 0 when rowIndex matches no row.
   */
  private void doSelectCardEntryPreviewAndFinish(IFormView formView, int rowIndex) {
    CardEntry cardEntry = (CardEntry) formView.getControl("cardentry_previewfinish");
    Object entryRowId = 0;
    DynamicObject[] entryRows = cardEntry.getEntryData().getDataEntitys();
    for (int row = 0; row < entryRows.length; row++) {
      if (row == rowIndex) {
        cardEntry.setChildVisible(
                Boolean.FALSE, row, new String[] {"notselectflex_previewfini"});
        cardEntry.setChildVisible(
                Boolean.TRUE, row, new String[] {"selectflex_previewfinish"});
        entryRowId = entryRows[row].get("id");
      } else {
        cardEntry.setChildVisible(
                Boolean.FALSE, row, new String[] {"selectflex_previewfinish"});
        cardEntry.setChildVisible(
                Boolean.TRUE, row, new String[] {"notselectflex_previewfini"});
      }
    }
    boolean firstAccess = isFirstAccessTab(formView);
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.getOpenStyle().setShowType(ShowType.InContainer);
    showParameter.getOpenStyle().setTargetKey("show_previewfinish");
    showParameter.setFormId("soeem_evaltaskpreview");
    showParameter.setStatus(formView.getFormShowParameter().getStatus());
    showParameter.setCustomParam("contententryentityid", entryRowId);
    showParameter.setCustomParam("firstAccess", firstAccess);
    showParameter.setCustomParam("evalTaskId", formView.getModel().getValue("id"));
    formView.showForm(showParameter);
  }

  /**
   * Reads the page-cache entry "accessTab" plus the current tab key, using the tab that is current
   * in the given view. A missing or empty entry means true. Otherwise Boolean.parseBoolean
   * applies, so only "true" (in any case) gives true.
   */
  private boolean isFirstAccessTab(IFormView formView) {
    String firstAccessStr = formView.getPageCache().get("accessTab" + getFocusGuideTab(formView));
    boolean firstAccess = true;
    if (HRStringUtils.isNotEmpty(firstAccessStr)) {
      firstAccess = Boolean.parseBoolean(firstAccessStr);
    }
    return firstAccess;
  }

  /** 动态加载测评内容名称到单据体 */
  private void renderCardEntryCertAssessment(IFormView formView) {
    AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
    DynamicObjectCollection contentEntry = model.getEntryEntity("contententryentity");
    if (!CollectionUtils.isEmpty(contentEntry)) {
      // 删除单据体已有数据（相当于初始化）
      model.deleteEntryData("cardentry_certass");
      // 拷贝添加内容信息到单据体
      TableValueSetter cardEntryTVS = new TableValueSetter();
      for (DynamicObject contentDO : contentEntry) {
        Object id = contentDO.get("id");
        cardEntryTVS.addField("id", id);
        cardEntryTVS.addField("select_certass_name", contentDO.getString("contentname"));
        cardEntryTVS.addField("notselect_certass_name", contentDO.getString("contentname"));
      }
      model.batchCreateNewEntryRow("cardentry_certass", cardEntryTVS);
    }
  }

  /**
   * 查看状态下，仅测评任务是ON_HOLD、PENDING_START、PAUSED的时候，才显示修改按钮。
   */
  private void setModifyVisibleByTaskStatus(IFormView formView) {
    // Does nothing outside VIEW or when evaltaskstatus is null. Otherwise Modify is shown for
    // ON_HOLD, PENDING_START and PAUSED, and hidden for every other status.
    OperationStatus status = formView.getFormShowParameter().getStatus();
    if (status != OperationStatus.VIEW) {
      return;
    }
    Object value = formView.getModel().getValue("evaltaskstatus");
    if (value == null) {
      return;
    }
    EvalTaskStatusEnum enumByCode = EvalTaskStatusEnum.getEnumByCode(String.valueOf(value));
    boolean visible =
            enumByCode == EvalTaskStatusEnum.ON_HOLD
                    || enumByCode == EvalTaskStatusEnum.PENDING_START
                    || enumByCode == EvalTaskStatusEnum.PAUSED;
    formView.setVisible(visible, "btn_modify");
  }

  /**
   * 添加行
   *
   * @param row 添加行数
   */
  private int[] insertContentRow(IFormView formView, int row) {
    AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
    TableValueSetter tableValueSetter = new TableValueSetter();
    DynamicObjectCollection contentEntry = formView.getModel().getEntryEntity("contententryentity");

    for (int index = 0; index < row; index++) {
      // 查询数据库中默认配置参数
      DynamicObject configDyn = EvalParamConfigService.getConfigDyn();
      if (configDyn == null) {
        // 无默认配置，不设置匿名配置
        tableValueSetter
                .addField("id", ID.genLongId())
                .addField("contentcode", getContentDefaultNumber(contentEntry))
                .addField("contentname", getContentDefaultName());
      } else {
        if (CollectionUtils.isEmpty(contentEntry)) {
          // 字段赋值配置中的默认值
          tableValueSetter
                  .addField("id", ID.genLongId())
                  .addField("contentcode", getContentDefaultNumber(contentEntry))
                  .addField("contentname", getContentDefaultName())

                  // 匿名配置
                  .addField("anonmode", configDyn.getString("anonmode"))
                  .addField("accountletter", configDyn.getString("accountletter"))
                  .addField("accountnumdigit", configDyn.getInt("accountnumdigit"))
                  .addField("pwdletter", configDyn.getString("pwdletter"))
                  .addField("pwdspecialsymbol", configDyn.getString("pwdspecialsymbol"))
                  .addField("pwdnumdigit", configDyn.getInt("pwdnumdigit"));

        } else {
          // 从第一套内容复制匿名配置
          DynamicObject copyFromDO = contentEntry.get(0);
          tableValueSetter
                  .addField("id", ID.genLongId())
                  .addField("contentcode", getContentDefaultNumber(contentEntry))
                  .addField("contentname", getContentDefaultName())

                  // 匿名配置
                  .addField("anonmode", copyFromDO.getString("anonmode"))
                  .addField("accountletter", copyFromDO.getString("accountletter"))
                  .addField("accountnumdigit", copyFromDO.getInt("accountnumdigit"))
                  .addField("pwdletter", copyFromDO.getString("pwdletter"))
                  .addField("pwdspecialsymbol", copyFromDO.getString("pwdspecialsymbol"))
                  .addField("pwdnumdigit", copyFromDO.getInt("pwdnumdigit"))

                  // 特定测评人、测评主体字段赋值为第一套内容中的字段值
                  .addField("specificevaluator", copyFromDO.getString("specificevaluator"))
                  .addField("evalmainbody", copyFromDO.getString("evalmainbody"));
        }
      }
    }
    return model.batchCreateNewEntryRow("contententryentity", tableValueSetter);
  }

  /**
   * Highlights card rowIndex and toggles the selected and unselected layouts. Each row's close
   * button is shown only outside VIEW, as are the newcontent and copycontent buttons. It then
   * embeds soeem_evalcontent in show_certass for the selected content id and records its page id.
   */
  private void doSelectCardEntryCertAssessment(IFormView formView, int rowIndex) {
    AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();

    CardEntry cardEntry = (CardEntry) formView.getControl("cardentry_certass");
    cardEntry.selectCard(rowIndex);
    Object entryRowId = 0;
    DynamicObject[] entryRows = cardEntry.getEntryData().getDataEntitys();

    OperationStatus status = formView.getFormShowParameter().getStatus();
    if (status == OperationStatus.VIEW) {
      formView.setVisible(Boolean.FALSE, "newcontent", "copycontent");
    } else {
      formView.setVisible(Boolean.TRUE, "newcontent", "copycontent");
    }

    // 批量处理模型数据
    model.beginInit();
    for (int row = 0; row < entryRows.length; row++) {
      if (row == rowIndex) {
        cardEntry.setChildVisible(
                Boolean.FALSE, row, new String[] {"notselectflex_certass"});
        cardEntry.setChildVisible(
                Boolean.TRUE, row, new String[] {"selectflex_certass"});
        // 更新当前卡片正在修改的内容id
        entryRowId = entryRows[row].get("id");

        // 非查看状态才显示关闭按钮，查看状态时隐藏
        cardEntry.setChildVisible(
                status != OperationStatus.VIEW, row, new String[] {"close_certass_select"});

      } else {
        cardEntry.setChildVisible(
                Boolean.FALSE, row, new String[] {"selectflex_certass"});
        cardEntry.setChildVisible(
                Boolean.TRUE, row, new String[] {"notselectflex_certass"});

        // 非查看状态才显示关闭按钮，查看状态时隐藏
        cardEntry.setChildVisible(
                status != OperationStatus.VIEW, row, new String[] {"close_certass_notselect"});
      }
    }
    model.endInit();
    boolean firstAccess = isFirstAccessTab(formView);
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.getOpenStyle().setShowType(ShowType.InContainer);
    showParameter.getOpenStyle().setTargetKey("show_certass");
    showParameter.setFormId("soeem_evalcontent");
    showParameter.setStatus(formView.getFormShowParameter().getStatus());
    showParameter.setCustomParam("contententryentityid", entryRowId);
    showParameter.setCustomParam("firstAccess", firstAccess);
    showParameter.setCustomParam("evalTaskId", formView.getModel().getValue("id"));

    formView.getPageCache().put(CUR_SHOW_PAGE_ID, showParameter.getPageId());
    formView.showForm(showParameter);
  }

  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    super.preOpenForm(e);
    BaseShowParameter showParameter = (BaseShowParameter) e.getFormShowParameter();
    if (showParameter.getStatus() == OperationStatus.ADDNEW) {
      return;
    }
    showParameter.setStatus(OperationStatus.VIEW);
    DynamicObject dynamicObject =
            HRBaseServiceHelper.create(showParameter.getFormId())
                    .queryOne("name", (Object) showParameter.getPkId());
    if (dynamicObject != null) {
      showParameter.setCaption(
              String.format(
                      ResManager.loadKDString("测评任务-%s",
                              "EvalTaskBaseEdit_5", "sihc-soeem-formplugin", new Object[0]),
                      dynamicObject.getString("name")));
    }
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    CardEntry cardEntryCertAss = (CardEntry) this.getControl("cardentry_certass");
    cardEntryCertAss.addRowClickListener(this);
    this.addClickListeners("close_certass_select", "close_certass_notselect");
    this.addItemClickListeners("close_certass_select", "close_certass_notselect");

    CardEntry cardEntrySetEvalObj = (CardEntry) this.getControl("cardentry_setevalobj");
    cardEntrySetEvalObj.addRowClickListener(this);

    CardEntry cardEntrySetEvaltor = (CardEntry) this.getControl("cardentry_setevaltor");
    cardEntrySetEvaltor.addRowClickListener(this);

    CardEntry cardEntryPreviewFinish = (CardEntry) this.getControl("cardentry_previewfinish");
    cardEntryPreviewFinish.addRowClickListener(this);

    GUIDE.registerNodeClickListener(this);
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // 设置默认步骤
    GUIDE.initGuideNodeStyle(
            this.getView(),
            getFocusGuideTab(),
            this.getView().getFormShowParameter().getStatus());
    GUIDE.activityTab(this.getView(), getFocusGuideTab());

    // 任务来源不为1时隐藏修改按钮
    Object taskSource = this.getView().getModel().getValue("tasksource");
    // Modify stays visible only when tasksource is "1". This is applied after the guide
    // activation, which may have shown the button.
    if (!HRStringUtils.equals(taskSource.toString(), "1")) {
      this.getView().setVisible(false, new String[] {"btn_modify"});
    }

    // 查看状态，重置模型改变标记
    if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
      this.getView().getModel().setDataChanged(false);
    }
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Button button = (Button) evt.getSource();
    if (button.getKey().equals("close_certass_select")
            || button.getKey().equals("close_certass_notselect")) {

      // 确保至少会保留一条记录
      DynamicObjectCollection dynamicObjects =
              this.getModel().getEntryEntity("cardentry_certass");
      // Counts the card rows, which mirror the content rows one to one, so a count of 1 means the
      // last content would be removed.
      if (dynamicObjects.size() <= 1) {
        this.getView()
                .showTipNotification(
                        ResManager.loadKDString("最少需要包含1套测评内容。",
                                "EvalTaskBaseEdit_0", "sihc-soeem-formplugin", new Object[0]));
        return;
      }

      this.getView()
              .showConfirm(
                      ResManager.loadKDString(
                              "删除选中的1条记录后将无法恢复，确定要删除该记录吗？",
                              "EvalTaskBaseEdit_1", "sihc-soeem-formplugin", new Object[0]),
                      MessageBoxOptions.OKCancel,
                      new ConfirmCallBackListener("deleteContentConfirm", this));
    }

    Pair<Boolean, String> pair = GUIDE.invokeNodeClick(this.getView(), button.getKey());
    if (pair.getLeft()) {
      // 更新当前步骤
      setNewFocusGuideTab(pair.getRight());
    }
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    String callBackId = messageBoxClosedEvent.getCallBackId();
    MessageBoxResult result = messageBoxClosedEvent.getResult();
    // 删除内容
    if (HRStringUtils.equals(callBackId, "deleteContentConfirm")
            && result == MessageBoxResult.Yes) {
      deleteContentEntryRow();
    }
    // 绩效指标与分值信息设置是否完善校验确认框
    if (HRStringUtils.equals(callBackId, SCOREINDICATORSETSAVECHECKCONFRIM)
            && result == MessageBoxResult.Yes) {
      // The flag is set before nextstep is invoked again, so the repeated content validation is
      // skipped on that pass and the flag is cleared there.
      setCertAssNextStepFlag();
      if(HRStringUtils.isNotEmpty(getPageCache().get(CALLBACKFUN))){
        KdBiFunction<DynamicObject,Map<String,Object>, Object> biFunction =
                (KdBiFunction) SerializationUtils.deSerializeFromBase64(getPageCache().get(CALLBACKFUN));

        // 回调函数参数处理
        Map<String,Object> callBackFunParam = Maps.newHashMapWithExpectedSize(16);
        if (HRStringUtils.isNotEmpty(getPageCache().get(CALLBACKFUNPARAM))){
          callBackFunParam = (Map<String,Object>) SerializationUtils.deSerializeFromBase64(getPageCache().get(CALLBACKFUNPARAM));
        }

        // The deserialized callback receives the full data entity and its parameters, so it can
        // adjust the task data before the step moves on.
        biFunction.apply(this.getModel().getDataEntity(true),callBackFunParam);
      }
      this.getView().invokeOperation("nextstep");
    }
    // 匿名方式修改确认框
    if (HRStringUtils.equals(callBackId, "realorcryptonymChangeConfirm")
            && result == MessageBoxResult.Yes) {
      // Both anonymous and real evaluator data are deleted whichever way the mode changed, and the
      // baseline is cleared so the next visit records the new mode.
      setRealOrCryptonConfirmYesFlag();
      AnonEvaluatorHelper.deleteAnonEvaluatorInfo(this.getView());
      RealEvaluatorHelper.deleteRealEvaluatorInfo(this.getView());
      // 清除匿名方式旧值缓存
      cleanRealOrCryptonOldValueToCache();
      this.getView().invokeOperation("nextstep");
    }

    if (HRStringUtils.equals(callBackId, "finishconfirm") && result == MessageBoxResult.Yes) {

      // Setting this flag before invoking finish lets beforeDoOperation skip the start-mode
      // confirmation exactly once.
      setConfirmFinishYesFlag();
      this.getView().invokeOperation("finish");
    }
  }

  private void setConfirmFinishYesFlag() {
    getPageCache().put("finishConfirmYes", "1");
  }

  private void resetConfirmFinishYesFlag() {
    getPageCache().put("finishConfirmYes", null);
  }

  private boolean isConfirmFinish() {
    String finishConfirmYes = getPageCache().get("finishConfirmYes");
    return HRStringUtils.equals(finishConfirmYes, "1");
  }

  /**
   * Deletes the content row at the cached selected index, then picks the row to select next: the
   * same index if it still exists, otherwise the new last row. For example, with rows 0 to 2,
   * deleting 2 leaves a size of 2, so row 1 is selected; deleting 0 selects the new row 0.
   */
  private void deleteContentEntryRow() {
    int deleteRowIndex = getCertAssessmentSelectRow();
    doDeleteContentEntryRow(this.getView(), new int[] {deleteRowIndex});

    // 删除后，计算当前要选中的行
    int selectRow = deleteRowIndex;
    DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("cardentry_certass");
    if (deleteRowIndex >= dynamicObjects.size()) {
      dynamicObjects = this.getModel().getEntryEntity("cardentry_certass");
      selectRow = dynamicObjects.size() - 1;
    }

    // 更新记录的选中行
    putCertAssSelectRow(this.getView(), String.valueOf(selectRow));
    doSelectCardEntryCertAssessment(this.getView(), selectRow);

    this.getView()
            .showSuccessNotification(
                    ResManager.loadKDString("删除成功。",
                            "EvalTaskBaseEdit_4", "sihc-soeem-formplugin", new Object[0]));
  }

  /**
   * 删除单据体行
   *
   * @param row 删除行
   */
  private void doDeleteContentEntryRow(IFormView formView, int[] row) {
    // 删除卡片对应行
    formView.getModel().deleteEntryRows("cardentry_certass", row);
    // 删除内容对应行
    formView.getModel().deleteEntryRows("contententryentity", row);
  }

  @Override
  public void entryRowClick(RowClickEvent evt) {
    // For the content cards, a click on the already selected row is ignored so the embedded editor
    // is not reloaded; otherwise the cache and selection are updated. Clicks on the other three
    // card entries reopen their child page on every click.
    RowClickEventListener.super.entryRowClick(evt);
    CardEntry cardEntry = (CardEntry) evt.getSource();

    // 内容单据体点击事件
    if (cardEntry.getEntryKey().equals("cardentry_certass")
            && evt.getRow() != getCertAssessmentSelectRow()) {
      putCertAssSelectRow(this.getView(), String.valueOf(evt.getRow()));
      doSelectCardEntryCertAssessment(this.getView(), evt.getRow());
    }
    // 测评对象点击事件
    if (cardEntry.getEntryKey().equals("cardentry_setevalobj")) {
      doSelectCardEntrySetEvalObj(this.getView(), evt.getRow());
    }
    // 评价者点击事件
    if (cardEntry.getEntryKey().equals("cardentry_setevaltor")) {
      doSelectCardEntrySetEvaltor(this.getView(), evt.getRow());
    }

    // 预览和发布点击事件
    if (cardEntry.getEntryKey().equals("cardentry_previewfinish")) {
      doSelectCardEntryPreviewAndFinish(this.getView(), evt.getRow());
    }
  }

  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    AbstractOperate operate = (AbstractOperate) args.getSource();
    // 不存在上一步时取消
    if (HRStringUtils.equals(operate.getOperateKey(), "prevstep")) {
      String focusGuideTab = getFocusGuideTab();
      if (!GUIDE.havePrevNodeByTabKey(focusGuideTab)) {
        args.setCancel(true);
      }
    }

    // 仅存在下一步时，才让渲染下一步数据
    if (HRStringUtils.equals(operate.getOperateKey(), "nextstep")) {
      String focusGuideTab = getFocusGuideTab();
      if (!GUIDE.haveNextTabByTabKey(focusGuideTab)) {
        args.setCancel(true);
      }

      // 如果是内容评测页签，需要校验卡片信息
      if (HRStringUtils.equals(focusGuideTab, "tab_certassessment")) {
        // 如果已经确认进行过下一步，忽略校验
        if (!certAssAlreadyDoNextStep()) {
          saveValidateCertAssessment(args);

          // 刷新测评内容分组相关字段
          EvalTaskSetGroupHelper.refreshField(this.getView());

          // 设置测评任务指标组排序
          SET_INDICATOR_GROUP_SEQ_SERVICE.setEvalTaskIndicatorGroupSeq(this.getView());

          // 设置测评任务测评内容选项排序
          EVAL_SUBOPTSSEQSERVICE.refreshEvalContentOptsSeq(this.getView());

        } else {
          resetCertAssDoNextStepFlag();
        }
      }

      // 从基本信息->设置测评对象，如果匿名方式有修改，假如存在评价者的情况，提示匿名方式改变将会清除评价者数据。
      if (HRStringUtils.equals(focusGuideTab, "tab_baseinfo")) {
        // The confirm prompt appears only when evaluators already exist and the mode differs from
        // the cached baseline. After a Yes, the next pass clears the one-shot flag instead of
        // prompting again.
        if (!isRealOrCryptonConfirm()) {
          // 存在评价者且修改了匿名方式，提示确认窗口
          if (haveEvaltor() && isRealOrCryptonChange()) {
            args.setCancel(true);
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString(
                                            "切换后【设置评价者】步骤下数据将会清空，需要重新进行设置评价者，是否确定？",
                                            "EvalTaskBaseEdit_6", "sihc-soeem-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("realorcryptonymChangeConfirm", this));
          }
        } else {
          cleanRealOrCryptonConfirmYesFlag();
        }
      }

      // 设置被测评对象人数
      if (HRStringUtils.equals(focusGuideTab, "tab_setassessper")) {
        // Updates the evaluated-object head count on the task as the object step is left.
        EvalTaskSetObHelper.setEvalObjNum(getView());
      }

      // 设置评价者人数
      if (HRStringUtils.equals(focusGuideTab, "tab_setevalper")) {
        // Writes the real-name evaluator total first; SetAnonEvaluatorHelper.setEvalNum then runs
        // on the same view.
        setEvalEvaluatorNum(getView());
        SetAnonEvaluatorHelper.setEvalNum(this.getView());
      }

      // 传递当前步骤给操作使用
      operate.getOption().setVariableValue("guidenode", focusGuideTab);

      // 上一次点击下一步失败，重新加载数据模型
      if (isNextStepFail()) {
        resetModelData();
      }
    }

    // 完成时候
    if (HRStringUtils.equals(operate.getOperateKey(), "finish")) {

      // The first finish pass is always cancelled and replaced by a confirm box chosen by start
      // type: AUTO shows the start date as yyyy-MM-dd, or an empty string when no date is set;
      // MANUAL warns that the task starts immediately. A start type that is neither leaves finish
      // cancelled with no prompt.
      if (!isConfirmFinish()) {
        // 根据任务启动方式弹出确认框
        args.setCancel(true);

        String autoStart = String.valueOf(this.getModel().getValue("autostart"));
        EvalTaskStartTypeEnum startType = EvalTaskStartTypeEnum.getEnumByCode(autoStart);

        // 定时启动
        if (startType == EvalTaskStartTypeEnum.AUTO) {
          Date date = this.getModel().getDataEntity(true).getDate("startdate");
          String dateStr = "";
          if (date != null) {
            dateStr = HRDateTimeUtils.format(date, "yyyy-MM-dd");
          }
          this.getView()
                  .showConfirm(
                          String.format(
                                  ResManager.loadKDString(
                                          "当前为定时任务启动模式，任务将在%s启动，是否确定？",
                                          "EvalTaskBaseEdit_8", "sihc-soeem-formplugin", new Object[0]),
                                  dateStr),
                          MessageBoxOptions.OKCancel,
                          new ConfirmCallBackListener("finishconfirm", this));
        }

        // 手动启动
        if (startType == EvalTaskStartTypeEnum.MANUAL) {
          this.getView()
                  .showConfirm(
                          ResManager.loadKDString(
                                  "任务将立即启动，是否确认？",
                                  "EvalTaskBaseEdit_7", "sihc-soeem-formplugin", new Object[0]),
                          MessageBoxOptions.OKCancel,
                          new ConfirmCallBackListener("finishconfirm", this));
        }
      }else {
        // Second pass after a Yes: the flag is cleared and finish goes ahead.
        resetConfirmFinishYesFlag();
      }
    }
  }

  /**
   * For each content row, counts the distinct inner evaluator ids across its evaluatorrealsubentry
   * rows plus the rows of realoutsidersubentry, then adds these up across contents. For example,
   * inner sets {1,2} and {2,3} plus 2 outsiders give 5 for one content; a second content with 1
   * inner evaluator makes evalnum 6. The same person in two contents is counted once per content.
   */
  private void setEvalEvaluatorNum(IFormView view) {
    // 统计各测评内容的内部评价者（去重）及外部评价者人数
    DynamicObjectCollection contententryentity =
            view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
    int evalEvaluatornum = 0;
    for (DynamicObject content : contententryentity) {
      DynamicObjectCollection realsubentry =
              content.getDynamicObjectCollection("evaluatorrealsubentry");
      Set<Long> innerEvaluatorSet = new HashSet<>();
      for (DynamicObject realsubDy : realsubentry) {
        DynamicObjectCollection innerEvaluatorCol =
                realsubDy.getDynamicObjectCollection("inevaluator");
        innerEvaluatorCol.forEach(
                innerEvaluator -> innerEvaluatorSet.add(innerEvaluator.getLong("fbasedataid.id")));
      }
      evalEvaluatornum =
              evalEvaluatornum
                      + innerEvaluatorSet.size()
                      + content.getDynamicObjectCollection("realoutsidersubentry").size();
    }

    view.getModel().setValue("evalnum", evalEvaluatornum);
  }

  private void setRealOrCryptonConfirmYesFlag() {
    getPageCache().put("realorcryptonymChangeConfirmYes", "1");
  }

  /**
   * Set only from confirmCallBack after the user accepts the anonymity change. It is read and
   * cleared on the next nextstep from the basic-info tab.
   */
  private boolean isRealOrCryptonConfirm() {
    String str = getPageCache().get("realorcryptonymChangeConfirmYes");
    return HRStringUtils.equals(str, "1");
  }

  private void cleanRealOrCryptonConfirmYesFlag() {
    getPageCache().put("realorcryptonymChangeConfirmYes", null);
  }

  private void setCertAssNextStepFlag() {
    getPageCache().put("certAssConfirmDoNextStep", "1");
  }

  private void resetCertAssDoNextStepFlag() {
    getPageCache().put("certAssConfirmDoNextStep", null);
  }

  /**
   * One-shot flag set when the user accepts the content warning. The next nextstep from the
   * content tab skips validation and clears it.
   */
  private boolean certAssAlreadyDoNextStep() {
    String nextStepFail = getPageCache().get("certAssConfirmDoNextStep");
    return HRStringUtils.equals(nextStepFail, "1");
  }

  /** 上一次点击下一步失败，从数据库重新加载数据模型 */
  private void resetModelData() {
    Object value = this.getModel().getValue("id");
    if (value != null && Long.parseLong(value.toString()) != 0) {
      DynamicObject dynamicObject =
              HRBaseServiceHelper.create(this.getView().getEntityId()).loadSingle(value);
      this.getModel().createNewData(dynamicObject);
      removeNextStepFailFlag();
    }
  }

  /** 当前任务是否存在评价者(匿名、实名) */
  private boolean haveEvaltor() {
    DynamicObject dataEntity = getModel().getDataEntity(true);
    return AnonEvaluatorHelper.hasAnonEvaluatorInfo(dataEntity)
            || RealEvaluatorHelper.hasRealEvaluatorInfo(dataEntity);
  }

  /**
   * Shows field tips on the embedded content page, then runs the content check. On failure,
   * nextstep is cancelled and the note type picks the feedback: 0 is a tip with the first message,
   * or "error" when there are none; 1 is a message box with all messages joined by CRLF; 2 is a
   * confirm box whose Yes continues through confirmCallBack. Other types cancel silently.
   */
  private void saveValidateCertAssessment(BeforeDoOperationEventArgs args) {
    String curShowPageId = this.getView().getPageCache().get(CUR_SHOW_PAGE_ID);
    IFormView curShowPageView = this.getView().getView(curShowPageId);

    // 在当前正在编辑的内容页面上显示字段校验提示
    EvalTaskContCheckHelper.showContPageFieldTip(
            this.getView(), curShowPageView, "soeem_evalcontent");

    // 检测数据的数据正确性
    CheckValidateMsg checkValidateMsg =
            EvalTaskContCheckHelper.scoreIndicatorSetSaveCheck(this.getModel().getDataEntity(true));

    if (!checkValidateMsg.getPass()) {
      args.setCancel(true);
      StringJoiner msgJoiner = new StringJoiner("\r\n");
      // 组装消息内容
      List<String> msgList = checkValidateMsg.getMsgList();
      for (String msg : msgList) {
        msgJoiner.add(msg);
      }
      // 返回消息
      switch (checkValidateMsg.getNoteType()) {
        // 简单提示
        case 0:
          this.getView().showTipNotification(CollectionUtils.isEmpty(msgList) ? "error" : msgList.get(0));
          break;
        // 消息提示
        case 1:
          String msgTitle =
                  ResManager.loadKDString(
                          "下一步失败", "EvalTaskBaseEdit_12", "sihc-soeem-formplugin", new Object[0]);
          this.getView().showMessage(msgTitle, msgJoiner.toString(), MessageTypes.Default);
          break;
        // 确认提示，带确认进入下一步进行回调处理
        case 2:
          // The callback and its parameters are stored Base64-serialized in the page cache,
          // because confirmCallBack runs in a later request with no access to this
          // CheckValidateMsg.
          if(Objects.nonNull(checkValidateMsg.getCallBackFun()) ){
            //序列化回调函数
            getPageCache().put(CALLBACKFUN,SerializationUtils.serializeToBase64(checkValidateMsg.getCallBackFun()));
            if (Objects.nonNull(checkValidateMsg.getCallBackFunParam())){
              getPageCache().put(CALLBACKFUNPARAM,SerializationUtils.serializeToBase64(checkValidateMsg.getCallBackFunParam()));
            }
          }
          ConfirmCallBackListener confirmCallBackListener =
                  new ConfirmCallBackListener(SCOREINDICATORSETSAVECHECKCONFRIM, this);
          this.getView()
                  .showConfirm(msgJoiner.toString(), MessageBoxOptions.OKCancel, confirmCallBackListener);
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    String operateKey = afterDoOperationEventArgs.getOperateKey();
    OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
    if (HRStringUtils.equals(operateKey, "nextstep")) {
      // 点击下一步之后，在嵌套页面显示字段提示
      showFieldTip();
    }

    if (operationResult != null && operationResult.isSuccess()) {
      if (HRStringUtils.equals(operateKey, "prevstep")) {
        doPrevStep();
      }
      if (HRStringUtils.equals(operateKey, "nextstep")) {
        doNextStep();
      }
      if (HRStringUtils.equals(operateKey, "newcardentry")) {
        doCreateEvalContent();
      }
      if (HRStringUtils.equals(operateKey, "copycardentry")) {
        doCopyEvalContent();
      }

      // After a successful save, the form drops to VIEW and is refreshed from the stored data.
      if (HRStringUtils.equals(operateKey, "save")) {
        this.getView().setStatus(OperationStatus.VIEW);
        this.getView().invokeOperation("refresh");
      }

      if (HRStringUtils.equals(operateKey, "finish")) {

        String autoStart = String.valueOf(this.getModel().getValue("autostart"));
        EvalTaskStartTypeEnum startType = EvalTaskStartTypeEnum.getEnumByCode(autoStart);

        // 定时启动
        if (startType == EvalTaskStartTypeEnum.AUTO) {
          this.getView().setStatus(OperationStatus.VIEW);
          this.getView().updateView();
        }

        // 手动启动
        if (startType == EvalTaskStartTypeEnum.MANUAL) {
          long id = (Long) this.getView().getModel().getDataEntity().getPkValue();
          FormShowParameter parameter = new FormShowParameter();
          parameter.setFormId("soeem_evaltracklist");
          parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
          parameter.setCustomParam("taskid", id);
          parameter.setCustomParam("tasksource", this.getView().getModel().getValue("tasksource"));
          this.getView().showForm(parameter);

          EvalMsgSendDomainService evalMsgSendDomainService =
                  (EvalMsgSendDomainService) SoeemServiceFactory.getService(EvalMsgSendDomainService.class);
          evalMsgSendDomainService.send(Lists.newArrayList(id), EvalMsgOpEnum.BEGIN);
          this.getView().close();
        }
      }
    }
  }

  /**
   * Looks up the child page recorded under CUR_SHOW_PAGE_ID. When that is the anonymous evaluator
   * page, it gets the evaluatornummax tip.
   */
  private void showFieldTip() {
    String curShowPageId = this.getView().getPageCache().get(CUR_SHOW_PAGE_ID);
    IFormView curShowPageView = this.getView().getView(curShowPageId);
    // 设置匿名评价者页面显示
    setAnonEvalPage(this.getView(), curShowPageView);
  }

  /**
   * Acts only when the embedded page is soeem_setanonyevaluator and its evaluatornummax reads as
   * 0. The tip has a delete rule tied to changes of that field, so editing the value removes the
   * tip.
   */
  private void setAnonEvalPage(IFormView parentView, IFormView curShowPageView) {
    if (curShowPageView != null
            && curShowPageView.getFormShowParameter().getFormId().equals("soeem_setanonyevaluator")) {
      int evaluatorNumMax = curShowPageView.getModel().getDataEntity().getInt("evaluatornummax");
      if (evaluatorNumMax == 0) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setFieldKey("evaluatornummax");
        fieldTip.setTip(ResManager.loadKDString("值不能为空",
                "EvalTaskBaseEdit_13", "sihc-soeem-formplugin", new Object[0]));
        // 当前字段值修改后，去除当前提示
        DeleteRule deleteRule = new DeleteRule();
        deleteRule.setAction("isChange");
        deleteRule.setFields(Collections.singletonList("evaluatornummax"));
        fieldTip.setDeleteRule(deleteRule);
        // 设置提示内容
        curShowPageView.showFieldTip(fieldTip);
        // 同步到parentView
        parentView.sendFormAction(curShowPageView);
      }
    }
  }

  /**
   * Refuses at the content limit. Otherwise it duplicates the cached selected content, re-renders
   * the cards, and selects and caches the last index returned for the new row.
   */
  private void doCopyEvalContent() {
    Pair<Boolean, String> result = validateContentEntrySize(this.getView());
    if (!result.getLeft()) {
      this.getView().showTipNotification(result.getRight());
      return;
    }
    // 复制当前选中内容
    int[] rows = copyContentRow(this.getView(), getCertAssessmentSelectRow());
    // 渲染单据体
    renderCardEntryCertAssessment(this.getView());
    // 选择最新行
    doSelectCardEntryCertAssessment(this.getView(), rows[rows.length - 1]);
    // 更新选中行内缓存
    putCertAssSelectRow(this.getView(), String.valueOf(rows[rows.length - 1]));
  }

  /**
   * Adds one default content row, syncs the anonymous evaluator settings into it, then re-renders,
   * selects and caches the new row, the same way doCopyEvalContent does.
   */
  private void doCreateEvalContent() {
    Pair<Boolean, String> result = validateContentEntrySize(this.getView());
    if (!result.getLeft()) {
      this.getView().showTipNotification(result.getRight());
      return;
    }
    // 新加一行
    int[] rows = insertContentRow(this.getView(), 1);
    // 获取新加的测评内容行
    DynamicObjectCollection contententryentity =
            this.getModel().getEntryEntity("contententryentity");
    DynamicObject evalContentDO = contententryentity.get(rows[0]);
    // 同步匿名评价者信息到测评内容
    SetAnonEvaluatorHelper.syncAnonEvaluatorInfoToContent(this.getView(), evalContentDO);

    // 渲染单据体
    renderCardEntryCertAssessment(this.getView());
    // 选择最新行
    doSelectCardEntryCertAssessment(this.getView(), rows[rows.length - 1]);
    // 更新选中行内缓存
    putCertAssSelectRow(this.getView(), String.valueOf(rows[rows.length - 1]));
  }

  /**
   * Moves to the next tab. The cache is updated before activityTab so that activation code reading
   * the current tab, such as isFirstAccessTab, sees the new one. Leaving the content tab resets
   * the selected content row to 0. On any exception the old tab is restored in the cache, the
   * failure flag is set so the next nextstep reloads the model, and a business exception is
   * thrown.
   */
  private void doNextStep() {
    String oldFocusKey = getFocusGuideTab();
    String newFocusTab = GUIDE.getNextTabByTabKey(getFocusGuideTab());
    try {
      // 更新当前步骤
      setNewFocusGuideTab(newFocusTab);
      GUIDE.activityTab(this.getView(), newFocusTab);
      // 更新当前步骤的样式
      GUIDE.setGuideNodeStyle(
              this.getView(),
              oldFocusKey,
              newFocusTab,
              this.getView().getFormShowParameter().getStatus());

      // 如果之前是内容页面，将测评内容选中行重置为0
      if (HRStringUtils.equals(oldFocusKey, "tab_certassessment")) {
        putCertAssSelectRow(this.getView(), String.valueOf(0));
      }
    } catch (Exception exception) {
      LOG.error("EvalTaskBaseEdit.doNextStep error: ", exception);
      setNewFocusGuideTab(oldFocusKey);
      setNextStepFailFlag();
      throw new KDBizException(
              ResManager.loadKDString("系统异常，请联系管理员。",
                      "EvalTaskBaseEdit_14", "sihc-soeem-formplugin", new Object[0]));
    }
  }

  private void setNextStepFailFlag() {
    getPageCache().put("nextStepFail", "1");
  }

  private void removeNextStepFailFlag() {
    getPageCache().put("nextStepFail", null);
  }

  private boolean isNextStepFail() {
    String nextStepFail = getPageCache().get("nextStepFail");
    return HRStringUtils.equals(nextStepFail, "1");
  }

  /**
   * Moves the cached tab and the guide styling back one step with no rollback handling, then
   * writes "A" to the status field.
   */
  private void doPrevStep() {
    String oldFocusTab = getFocusGuideTab();
    String newFocusTab = GUIDE.getPrevNodeByTabKey(getFocusGuideTab());
    // 更新当前步骤
    setNewFocusGuideTab(newFocusTab);
    GUIDE.activityTab(this.getView(), newFocusTab);
    // 更新当前步骤的样式
    GUIDE.setGuideNodeStyle(
            this.getView(),
            oldFocusTab,
            newFocusTab,
            this.getView().getFormShowParameter().getStatus());

    // 将单据状态重置为A
    this.getModel().setValue("status", "A");
  }

  /**
   * 校验是否可以新增测评内容
   */
  private Pair<Boolean, String> validateContentEntrySize(IFormView formView) {
    DynamicObjectCollection contentEntry = formView.getModel().getEntryEntity("contententryentity");
    int maxSize = 8;
    if (contentEntry.size() >= maxSize) {
      return Pair.of(
              false,
              String.format(
                      ResManager.loadKDString("最多支持%s套测评内容。",
                              "EvalTaskBaseEdit_3", "sihc-soeem-formplugin", new Object[0]),
                      maxSize));
    }
    return Pair.of(true, "");
  }

  private String getContentDefaultName() {
    return ResManager.loadKDString("测评内容", "EvalTaskBaseEdit_2", "sihc-soeem-formplugin",
            new Object[0]);
  }

  /**
   * Derives the next code from the last row, not from the highest code. For "CPNR03", split gives
   * ["", "03"], so 3 becomes 4 and the result is "CPNR04"; "CPNR09" gives "CPNR10". A code without
   * the prefix splits into one part and falls back to "01", giving "CPNR02". An empty entry gives
   * "CPNR01".
   */
  private String getContentDefaultNumber(DynamicObjectCollection contentEntry) {
    final String prefix = "CPNR";
    if (CollectionUtils.isEmpty(contentEntry)) {
      return prefix + "01";
    }

    DynamicObject dynamicObject = contentEntry.get(contentEntry.size() - 1);
    String contentCode = dynamicObject.getString("contentcode");
    String[] split = contentCode.split(prefix);
    String seq;
    if (split.length < 2) {
      seq = "01";
    } else {
      seq = split[1];
    }
    int index = Integer.parseInt(seq);
    if (++index < 10) {
      return prefix + "0" + (index);
    }
    return prefix + (index);
  }

  /**
   * 复制内容行
   */
  private int[] copyContentRow(IFormView formView, int row) {
    AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
    TableValueSetter contentTVS = new TableValueSetter();
    DynamicObjectCollection contentEntry = formView.getModel().getEntryEntity("contententryentity");
    DynamicObject copyFromDO = contentEntry.get(row);

    contentTVS
            .addField("id", ID.genLongId())
            .addField("contentcode", getContentDefaultNumber(contentEntry))
            .addField("contentname", getContentDefaultName())

            // 测评内容信息
            .addField("evaledobjtype", copyFromDO.get("evaledobjtype"))
            .addField("evaltemp", copyFromDO.getLong("evaltemp.id"))

            // 匿名配置
            .addField("anonmode", copyFromDO.getString("anonmode"))
            .addField("accountletter", copyFromDO.getString("accountletter"))
            .addField("accountnumdigit", copyFromDO.getInt("accountnumdigit"))
            .addField("pwdletter", copyFromDO.getString("pwdletter"))
            .addField("pwdspecialsymbol", copyFromDO.getString("pwdspecialsymbol"))
            .addField("pwdnumdigit", copyFromDO.getInt("pwdnumdigit"))

            // 计分设置
            .addField("indicatorevaltype", copyFromDO.get("indicatorevaltype"))
            .addField("score", copyFromDO.get("score"))
            .addField("calcmethod", copyFromDO.get("calcmethod"))
            .addField("scoreaccuracy", copyFromDO.get("scoreaccuracy"))
            .addField("carrytype", copyFromDO.get("carrytype"))

            // 测评配置
            .addField("specificevaluator", copyFromDO.getString("specificevaluator"))
            .addField("evalmainbody", copyFromDO.getString("evalmainbody"));

    int[] rows = model.batchCreateNewEntryRow("contententryentity", contentTVS);

    // Falls back to index 0 if the batch create reports no rows; the content entry is fetched
    // again so the new row is read from the model.
    int rowIndex = rows.length > 0 ? rows[0] : 0;
    contentEntry = this.getModel().getEntryEntity("contententryentity");
    DynamicObject contentDO = contentEntry.get(rowIndex);

    // 复制测评维度
    DynamicObjectCollection areaSubEntry = contentDO.getDynamicObjectCollection("areasubentry");
    // Each sub-entry of the new row is cleared before copying, so it holds only rows copied from
    // the source.
    areaSubEntry.clear();
    DynamicObjectCollection copyFromAreaEntry = copyFromDO.getDynamicObjectCollection("areasubentry");
    // Maps old area ids to new ones so copied indicators point at the copied areas, not the source
    // content's. The group and indicator maps below do the same for the group links and the
    // option-to-indicator links. A link whose old id is not in its map is set to null.
    Map<Long, Long> areaOldNewIdMap = Maps.newHashMapWithExpectedSize(copyFromAreaEntry.size());
    for (DynamicObject copyFromAreaDO : copyFromAreaEntry) {
      DynamicObject areaDO = areaSubEntry.addNew();
      long id = ID.genLongId();
      areaOldNewIdMap.put(copyFromAreaDO.getLong("id"), id);
      areaDO.set("id", id);
      areaDO.set("areaname", copyFromAreaDO.get("areaname"));
      areaDO.set("acode", copyFromAreaDO.get("acode"));
    }

    // 复制指标分组
    DynamicObjectCollection groupSubEntry = contentDO.getDynamicObjectCollection("groupsubentry");
    groupSubEntry.clear();
    DynamicObjectCollection copyFromGroupEntry = copyFromDO.getDynamicObjectCollection("groupsubentry");
    Map<Long, Long> groupOldNewIdMap = Maps.newHashMapWithExpectedSize(copyFromGroupEntry.size());
    for (DynamicObject copyFromGroupDO : copyFromGroupEntry) {
      DynamicObject groupDO = groupSubEntry.addNew();

      long id = ID.genLongId();
      groupOldNewIdMap.put(copyFromGroupDO.getLong("id"), id);
      groupDO.set("id", id);
      groupDO.set("groupareacode", copyFromGroupDO.get("groupareacode"));
      groupDO.set("groupareaseq", copyFromGroupDO.get("groupareaseq"));
      groupDO.set("groupname", copyFromGroupDO.get("groupname"));
      groupDO.set("groupdescription", copyFromGroupDO.get("groupdescription"));
    }
    // 复制指标项
    DynamicObjectCollection indicatorSubEntry =
            contentDO.getDynamicObjectCollection("indicatorsubentry");
    indicatorSubEntry.clear();
    DynamicObjectCollection copyFromIndicatorEntry =
            copyFromDO.getDynamicObjectCollection("indicatorsubentry");
    Map<Long, Long> indicatorOldNewIdMap = Maps.newHashMapWithExpectedSize(copyFromIndicatorEntry.size());
    for (DynamicObject copyFromIndicatorDO : copyFromIndicatorEntry) {
      DynamicObject indicatorDO = indicatorSubEntry.addNew();
      long id = ID.genLongId();
      indicatorOldNewIdMap.put(copyFromIndicatorDO.getLong("id"), id);
      indicatorDO.set("id", id);
      indicatorDO.set("area", areaOldNewIdMap.get(copyFromIndicatorDO.getLong("area")));
      indicatorDO.set("areacode", copyFromIndicatorDO.get("areacode"));
      indicatorDO.set("group", groupOldNewIdMap.get(copyFromIndicatorDO.getLong("group")));
      indicatorDO.set("istemporary", copyFromIndicatorDO.get("istemporary"));
      indicatorDO.set("indicatorbase", copyFromIndicatorDO.get("indicatorbase"));
      indicatorDO.set("indicatortype", copyFromIndicatorDO.get("indicatortype"));
      indicatorDO.set("indicatorname", copyFromIndicatorDO.get("indicatorname"));
      indicatorDO.set("indicatordescription", copyFromIndicatorDO.get("indicatordescription"));
      indicatorDO.set("weight", copyFromIndicatorDO.get("weight"));
      indicatorDO.set("maximum", copyFromIndicatorDO.get("maximum"));
      indicatorDO.set("minimum", copyFromIndicatorDO.get("minimum"));
      indicatorDO.set("defaultmum", copyFromIndicatorDO.get("defaultmum"));
      indicatorDO.set("isrequired", copyFromIndicatorDO.get("isrequired"));
      indicatorDO.set("needresscorebelow", copyFromIndicatorDO.get("needresscorebelow"));
      indicatorDO.set("needresscorehigh", copyFromIndicatorDO.get("needresscorehigh"));
      indicatorDO.set("isresrequired", copyFromIndicatorDO.get("isresrequired"));
      indicatorDO.set("eval", copyFromIndicatorDO.get("eval"));
      indicatorDO.set("pclayout", copyFromIndicatorDO.get("pclayout"));
      indicatorDO.set("indicatorclassify", copyFromIndicatorDO.get("indicatorclassify"));
    }

    // 复制指标选项
    DynamicObjectCollection optEntryEntry = contentDO.getDynamicObjectCollection("optsubentry");
    optEntryEntry.clear();
    DynamicObjectCollection copyFromOptEntry = copyFromDO.getDynamicObjectCollection("optsubentry");
    // Option rows get new ids and a remapped indicator. indoptentryentityid and
    // groupoptentryentityid are copied unchanged.
    for (DynamicObject copyFromOptDO : copyFromOptEntry) {
      DynamicObject optDO = optEntryEntry.addNew();
      long id = ID.genLongId();
      optDO.set("id", id);
      optDO.set("indicator", indicatorOldNewIdMap.get(copyFromOptDO.getLong("indicator")));
      optDO.set("istemporaryopt", copyFromOptDO.get("istemporaryopt"));
      optDO.set("indoptentryentityid", copyFromOptDO.get("indoptentryentityid"));
      optDO.set("groupoptentryentityid", copyFromOptDO.get("groupoptentryentityid"));
      optDO.set("optname", copyFromOptDO.get("optname"));
      optDO.set("isrequiredopt", copyFromOptDO.get("isrequiredopt"));
      optDO.set("isneedresopt", copyFromOptDO.get("isneedresopt"));
      optDO.set("isresrequiredopt", copyFromOptDO.get("isresrequiredopt"));
      optDO.set("isscoredisplayopt", copyFromOptDO.get("isscoredisplayopt"));
      optDO.set("optscore", copyFromOptDO.get("optscore"));
      optDO.set("optindicatortype", copyFromOptDO.get("optindicatortype"));
    }
    // 同步匿名评价者信息到测评内容
    SetAnonEvaluatorHelper.syncAnonEvaluatorInfoToContent(this.getView(), contentDO);
    return rows;
  }

  /**
   * 获取设置显示哪个内容卡片，缓存中存储的是行号
   */
  private int getCertAssessmentSelectRow() {
    String clickCertAssRow = getPageCache().get("clickCertAssRow");
    if (HRStringUtils.isEmpty(clickCertAssRow)) {
      return 0;
    }
    return Integer.parseInt(clickCertAssRow);
  }

  private void putCertAssSelectRow(IFormView formView, String rowIndex) {
    IPageCache pageCache = formView.getPageCache();
    pageCache.put("clickCertAssRow", rowIndex);
  }

  /**
   * Single writer of the current-tab key. doNextStep, doPrevStep and guide node clicks all route
   * through here.
   */
  private void setNewFocusGuideTab(String newTabKey) {
    IPageCache pageCache = this.getPageCache();
    pageCache.put("currguidetab", newTabKey);
  }

  private String getFocusGuideTab() {
    return getFocusGuideTab(this.getView());
  }

  /**
   * Reads the current tab from the given view's page cache, treating a missing value as
   * tab_baseinfo. This lets the static guide lambdas ask for the step of the view they were
   * passed.
   */
  private String getFocusGuideTab(IFormView formView) {
    IPageCache pageCache = formView.getPageCache();
    String tab = pageCache.get("currguidetab");
    if (HRStringUtils.isEmpty(tab)) {
      return "tab_baseinfo";
    }
    return tab;
  }
}
