/*
 * Fills a mobile card form with one row per indicator of an evaluation group, for one evaluated
 * object. When the bill data is created, it reads the group name, the indicators, their options,
 * the score precision and the object id from the form's Base64-serialized custom parameters. It
 * builds the rows, fills each row through the view service by indicator type, and prefills saved
 * answers when a sub-result entry is passed. Later events hand off to the two form services, and
 * every property change is also forwarded to the parent view.
 */
package kd.sihc.soeem.formplugin.mobile.evalonline;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 在线评估指标组详情插件
 */
public class EvalOnlineGroupMobEditPlugin extends AbstractMobBillPlugIn implements EvalPreviewConstants {

    private static final Log LOG = LogFactory.getLog(EvalOnlineGroupMobEditPlugin.class);

    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

    private final EvalOnlineMobFormService EVAL_ONLINE_FORM_SERVICE = new EvalOnlineMobFormService();

    @Override
    public void registerListener(EventObject evt) {
        // The two expand and collapse vectors must be registered here, or click() never receives
        // their keys.
        super.registerListener(evt);
        //组件注册监听
        Vector lauVector = getView().getControl("launchvect");
        lauVector.addClickListener(this);
        Vector retVector = getView().getControl("retractvect");
        retVector.addClickListener(this);
        // The option button keys from the constants interface are registered so their clicks reach
        // setButtonClick in click().
        addClickListeners(SIN_SELECTS);
        addClickListeners(MUL_SELECTS);
    }

    public void afterCreateNewData(EventObject evt) {
        MobileBillShowParameter mobileBillShowParameter = (MobileBillShowParameter) getView().getFormShowParameter();
        OperationStatus status = mobileBillShowParameter.getStatus();
        // In view status the whole group content flex is disabled, so every row is read-only; any
        // other status leaves it editable.
        if (OperationStatus.VIEW.equals(status)) {
            //若为查看页面，不可编辑
            getView().setEnable(Boolean.FALSE, "groupcontentflex");
        }

        //获取页面参数
        @SuppressWarnings("unchecked") Pair<String, List<DynamicObject>> indicatorPair = (Pair<String, List<DynamicObject>>) SerializationUtils.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("indicatorpair"));
        // The opener must pass these parameters as Base64-serialized objects: indicatorpair holds
        // the group name as key and the indicator list as value, and optionmap lists options per
        // indicator id.
        Map<Long, List<DynamicObject>> optionMap = (Map<Long, List<DynamicObject>>) SerializationUtils.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("optionmap"));
        // The cast unboxes the value, so a missing scoreaccuracy parameter throws a
        // NullPointerException here.
        int scoreAccuracy = (Integer) getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        Long evnLonObjId = (Long) getView().getFormShowParameter().getCustomParam("evnlonobjid");
        String groupName = (String) indicatorPair.getKey();
        //判断指标组名称是否为空
        if (!HRStringUtils.isBlank(groupName)) {
            // A non-blank group name is shown in its label.
            Label group = getView().getControl("groupname");
            group.setText(groupName);
        } else {
            // A blank or null group name hides the whole group header flex instead of showing an
            // empty label.
            getView().setVisible(Boolean.FALSE, "groupflex");
        }
        // The expand vector starts hidden, so it appears only after a retract click.
        getView().setVisible(Boolean.FALSE, "launchvect");
        //控制是否展示基本信息
        getView().setVisible(Boolean.TRUE, "baseflex");
        //获取指标信息
        List<DynamicObject> indicators = indicatorPair.getValue();
        //动态构造分录
        getView().getModel().batchCreateNewEntryRow("entryentity", indicators.size());
        // One entry row is created per indicator before the loop, so the index-based setters below
        // address rows that exist; an empty indicator list creates no rows and skips the loop.
        for (int index = 0; index < indicators.size(); index++) {
            //拿到分录数据
            DynamicObject indicator = indicators.get(index);
            CardEntry cardEntry = (CardEntry) getView().getControl("entryentity");
            //设置指标信息
            EVAL_VIEW_FORM_SERVICE.setGroupIndicatorInfo(cardEntry, getView(), indicator, scoreAccuracy, index);
            //设置评语
            EVAL_VIEW_FORM_SERVICE.setIndicatorReason(cardEntry, indicator, scoreAccuracy, index);
            //获取当前单据的指标类型
            String indicatorType = indicator.getString("indicatortype");
            //设置页面中指标内容卡片的展示结构
            indicator.set("pclayout", "20");
            //根据不同类型做不同处理
            switch (indicatorType) {
                // Codes A, B, C and D mean single choice, multiple choice, numeric and short
                // answer; each writes a localized tag into the row's type field. A null type
                // throws at this switch, and an unknown code leaves the type empty.
                case "A":
                    //指标类型：单选
                    getModel().setValue("type", ResManager.loadKDString("【单选】", "EvalTempViewMulPlugin_0", "sihc-soeem-formplugin", new Object[0]), index);
                    // The options are looked up by the indicator's id, so an indicator with no
                    // optionmap entry passes null.
                    EVAL_VIEW_FORM_SERVICE.handleSingleButton(getView(), "10", optionMap.get(indicator.getLong("id")), cardEntry, index);
                    break;
                case "B":
                    //指标类型：多选
                    getModel().setValue("type", ResManager.loadKDString("【多选】", "EvalTempViewMulPlugin_1", "sihc-soeem-formplugin", new Object[0]), index);
                    EVAL_VIEW_FORM_SERVICE.handleMultipleButton(getView(), "10", optionMap.get(indicator.getLong("id")), cardEntry, index);
                    break;
                case "C":
                    //数字输入框
                    //指标类型：数值
                    getModel().setValue("type", ResManager.loadKDString("【数值】", "EvalTempViewMulPlugin_2", "sihc-soeem-formplugin", new Object[0]), index);
                    EVAL_VIEW_FORM_SERVICE.handleNum(getView(), indicator, cardEntry, scoreAccuracy, index);
                    break;
                case "D":
                    //文本输入框
                    //指标类型：简答
                    getModel().setValue("type", ResManager.loadKDString("【简答】", "EvalTempViewMulPlugin_3", "sihc-soeem-formplugin", new Object[0]), index);
                    EVAL_VIEW_FORM_SERVICE.handleText(cardEntry, index);
                    break;
                default:
                    break;
            }
            //针对不同指标类型进行数据的自动带出
            List<DynamicObject> option = optionMap.get(indicator.getLong("id"));
            // Runs for every indicator, including unknown types, with the same evaluated object id
            // on every row.
            EVAL_VIEW_FORM_SERVICE.setPageHideField(getView(), option, evnLonObjId, index, indicator, indicatorType);
        }
        //设置打分位数
        EVAL_VIEW_FORM_SERVICE.setScoreAccuracy(getView(), scoreAccuracy);
        // Saved answers are filled in only when the caller passed a sub-result entry; the map's
        // Long keys are matched against each row's indicatorid field.
        if (getView().getFormShowParameter().getCustomParam("evalSubResultEntry") != null) {
            // 获取子结果单分录
            Map<Long, ResultObjectDTO> evalSubResultEntry = (Map<Long, ResultObjectDTO>) SerializationUtils.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("evalSubResultEntry"));
            //自动赋值分录
            EVAL_ONLINE_FORM_SERVICE.setPageEntryValue(getView(), "10", evalSubResultEntry, "indicatorid");

        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Read again here because afterBindData runs as a separate event; the same unboxing rule
        // applies.
        int scoreAccuracy = (Integer) getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        //对指标分和被评估对象总分进行取位设置
        EVAL_ONLINE_FORM_SERVICE.setAssignInfoVisible(getView(), scoreAccuracy);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent beforeFieldPostBackEvent) {
        super.beforeFieldPostBack(beforeFieldPostBackEvent);
        EVAL_ONLINE_FORM_SERVICE.setFiledMessage(getView(), beforeFieldPostBackEvent);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Local visibility is updated before the change is sent to the parent view; the
        // multi-object plugin performs only the first step.
        EVAL_ONLINE_FORM_SERVICE.setInfoVisible(getView(), args);
        EVAL_ONLINE_FORM_SERVICE.sendParentViewResultDto(args,getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        //点击事件获取来源元素
        Control source = (Control) evt.getSource();
        //获取来源元素标识
        String key = source.getKey();
        //根据标识进行判断
        if ("launchvect".equals(key)) {
            // 指标组是否展开标识
            getView().setVisible(Boolean.TRUE, "groupcontentflex", "retractvect");
            // Expanding shows the content and the retract vector and hides the expand vector, so
            // only one of the two vectors is visible.
            getView().setVisible(Boolean.FALSE, "launchvect");
        } else if ("retractvect".equals(key)) {
            // Collapsing mirrors expanding. Every click, the two vectors included, still falls
            // through to setButtonClick with its key.
            getView().setVisible(Boolean.FALSE, "groupcontentflex", "retractvect");
            getView().setVisible(Boolean.TRUE, "launchvect");
        }
        // 组件点击方法
        EVAL_VIEW_FORM_SERVICE.setButtonClick(getView(), key);
    }
}
