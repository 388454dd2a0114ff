/*
 * Builds the grouped preview of one evaluation template. It loads the template named by the pkid
 * parameter and walks its areas in seq order, collecting a list of (title, indicators) pairs. It
 * then opens one embedded child form per pair. Within each area the pairs come in a fixed order:
 * the area's named indicator groups, then an untitled pair of ungrouped indicators, then a pair of
 * ungrouped indicators that belong to the overall-evaluation area. For each pair,
 * createOptionCompt adds a new flex panel under tempgroupflex and returns show parameters that
 * carry the pair, the full option map, the score accuracy and the caller's type.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.temp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalTempViewHelper;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 评价模板维护-指标维护
 */
public class EvalTempViewGroupPlugin extends AbstractFormPlugin implements EvalPreviewConstants {

    /**
     * Runs once the form data is created. When the template lookup returns null, no child form is
     * shown; otherwise each collected pair becomes one child form, in the order the pairs were
     * added.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // The pkid parameter must be present, because casting a missing value to the primitive
        // long throws NullPointerException.
        long pkId = (long) this.getView().getFormShowParameter().getCustomParam("pkid");
        EvalTempViewHelper evalTempViewHelper = new EvalTempViewHelper();
        DynamicObject evalTemp = new EvalTempViewHelper().queryById(pkId);
        if (evalTemp == null) {
            return;
        }
        // 分值精度
        int scoreAccuracy = evalTemp.getInt("scoreaccuracy");
        // 当前模板的所有指标
        Map<Long, List<DynamicObject>> indicatorMap = evalTempViewHelper.getIndicatorMap(evalTemp);
        // 当前模板的所有指标选项
        Map<Long, List<DynamicObject>> optionMap = evalTempViewHelper.getOptionMap(evalTemp);
        // 指标分组
        DynamicObjectCollection groupEntity = evalTemp.getDynamicObjectCollection("groupentryentity");
        // Sorting by seq fixes the order in which areas are processed, and so the order of every
        // pair and panel; an area with seq 1 is handled before one with seq 2.
        List<DynamicObject> areaList = evalTemp.getDynamicObjectCollection("areaentryentity").stream().sorted(Comparator.comparing(a -> a.getInt("seq"))).collect(Collectors.toList());
        //分组列表
        List<Pair<String,List<DynamicObject>>> indGroupList = new ArrayList<>(10);
        for (DynamicObject areaDyn : areaList){
            String areaCode = areaDyn.getString("acode");
            for (DynamicObject groupDyn : groupEntity){
                Long groupId = groupDyn.getLong("id");
                // A group belongs to the current area only when its groupareacode equals the
                // area's acode; other groups are picked up when their own area is visited.
                if (!HRStringUtils.equals(groupDyn.getString("groupareacode"), areaCode)){
                    continue;
                }
                // A group with no indicator list, or an empty one, produces no pair and therefore
                // no empty panel.
                if (indicatorMap.get(groupId) != null && indicatorMap.get(groupId).size()>0){
                    Pair<String,List<DynamicObject>> pair = Pair.of(groupDyn.getString("groupname"), indicatorMap.get(groupId));
                    indGroupList.add(pair);
                }
            }
            // 未分组的指标
            List<DynamicObject> noGroupIndicator = indicatorMap.get(0L);
            if (noGroupIndicator != null){
                // 获取总评指标的区域编号
                DynamicObjectCollection areaEntity = evalTemp.getDynamicObjectCollection("areaentryentity");
                String aCode = "";
                for (DynamicObject area: areaEntity){
                    // The overall-evaluation area is found by comparing area names with localized
                    // text, so the match depends on the current language. If several areas match,
                    // the last one wins; if none matches, aCode keeps its initial value.
                    if (HRStringUtils.equals(area.getString("areaname"), ResManager.loadKDString("总评区", "EvalTempViewGroupPlugin_0", "sihc-soeem-formplugin", new Object[0])))
                        aCode = area.getString("acode");
                }
                //根据指标是否总体评级指标分组
                String finalACode = aCode;
                // Splits the ungrouped indicators into those in the overall-evaluation area (true)
                // and all others (false). partitioningBy always supplies both keys, so the two get
                // calls below never return null.
                Map<Boolean, List<DynamicObject>> checkedGroupMap = noGroupIndicator.stream()
                        .collect(Collectors.partitioningBy(entry -> finalACode.equals(entry.getString("areacode"))));
                List<DynamicObject> genGroup = checkedGroupMap.get(true);
                // 过滤属于同一区域的总评指标
                genGroup = genGroup.stream().filter(dy -> dy.getString("areacode").equals(areaCode)).collect(Collectors.toList());
                List<DynamicObject> noGenGroup = checkedGroupMap.get(false);
                // 过滤属于同一区域的非总评指标
                noGenGroup = noGenGroup.stream().filter(dy -> dy.getString("areacode").equals(areaCode)).collect(Collectors.toList());
                // Untitled indicators are merged into the previous pair when that pair is also
                // untitled, which happens when the current area has no named groups. Example: area
                // 1 yields ("", [a]) and area 2 has only ungrouped b, so the list stays [("", [a,
                // b])] rather than two panels.
                if (noGenGroup.size() > 0){
                    Boolean exist = false;
                    if (indGroupList.size()>0){
                        Pair<String,List<DynamicObject>> prePair = indGroupList.get(indGroupList.size() - 1);
                        if (HRStringUtils.equals("", prePair.getKey())){
                            List<DynamicObject> preNoGenGroup = prePair.getValue();
                            preNoGenGroup.addAll(noGenGroup);
                            exist = true;
                        }
                    }
                    if (!exist){
                        Pair<String,List<DynamicObject>> pair = Pair.of("", noGenGroup);
                        indGroupList.add(pair);
                    }
                }
                // Overall-evaluation indicators always get their own titled pair, placed after the
                // area's named and untitled pairs.
                if (genGroup.size() > 0){
                    Pair<String,List<DynamicObject>> pair = Pair.of(ResManager.loadKDString("总体评价", "EvalTempViewGroupPlugin_1", "sihc-soeem-formplugin", new Object[0]), genGroup);
                    indGroupList.add(pair);
                }
            }
        }

        // 打开分组指标维护界面
        for (int index = 0; index < indGroupList.size(); index++) {
            // Panel keys are child0, child1 and so on by list position, so each pair gets a
            // distinct container.
            this.getView().showForm(createOptionCompt("child" + index,
                    "tempgroupflex",
                    indGroupList.get(index).getKey(),
                    indGroupList.get(index).getValue(),
                    optionMap, scoreAccuracy));
        }
    }


    /**
     * 显示打开子表单
     *
     * @param nodeKey        新建容器标识
     * @param parentNodeKey  父容器名称
     * @param groupName      分组1..n的名称
     * @param indicatorList  指标
     * @param optionMap      指标选项
     * @param scoreAccuracy  精确
     * @return FormShowParameter
     */
    private FormShowParameter createOptionCompt(final String nodeKey,
                                                final String parentNodeKey,
                                                 final String groupName,
                                                 final List<DynamicObject> indicatorList,
                                                final Map<Long, List<DynamicObject>> optionMap, final int scoreAccuracy) {
        // A new flex panel is created for each child so that every child form has its own target
        // container. Grow and shrink are set to 0 so the panel keeps its content size.
        final FlexPanelAp flex = new FlexPanelAp();
        flex.setKey(nodeKey);
        // 关闭懒加载
        flex.setLazyLoad(false);
        flex.setGrow(0);
        flex.setShrink(0);
        final Container parentFlexNode = this.getControl(parentNodeKey);
        // The panel must be added to the parent before the form is shown, because the open style
        // below targets the panel's key.
        parentFlexNode.addControls(Collections.singletonList(flex.createControl()));
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soeem_evalpcview");
        // 传递给子界面属性
        showParameter.setCustomParam("groupname", groupName);
        // The list and the map travel as Base64 strings from SerializationUtils, so the receiving
        // form must deserialize them with the same utility. The whole option map is sent to every
        // child, not only the options of this pair's indicators.
        showParameter.setCustomParam("indicatorlist", SerializationUtils.serializeToBase64(indicatorList));
        showParameter.setCustomParam("scoreaccuracy", scoreAccuracy);
        // The type parameter is forwarded unchanged from this form's own show parameters.
        final String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        showParameter.setCustomParam("type", type);
        showParameter.setCustomParam("optionmap", SerializationUtils.serializeToBase64(optionMap));
        // InContainer with the panel key embeds the child form inside that panel instead of
        // opening a separate window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(flex.getKey());
        return showParameter;
    }
}
