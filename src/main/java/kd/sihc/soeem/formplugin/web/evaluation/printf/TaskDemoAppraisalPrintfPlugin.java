/*
 * Rewrites the loaded data of the demo leadership appraisal print template before output.
 * afterLoadData reads the session's "contentId" and "objPerId" from the "bos_manageprinttpl"
 * cache. It keeps only that content entry, and loads the full task from storage to look up each
 * indicator's area and options. Indicators in the localized total-evaluation area feed
 * totalOptNameString. Indicators in other areas feed partOptNameString. All other indicators
 * become grid columns in addCols. beforeOutputWidget then fills "Text3" and "Text5" from those
 * strings and rebuilds "DataGrid", so both methods share the instance fields and must run in that
 * order.
 */
package kd.sihc.soeem.formplugin.web.evaluation.printf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description: 示范领导班子考察测评表
 */
public class TaskDemoAppraisalPrintfPlugin extends AbstractPrintPlugin {

    /**
     * A list, not a set, so a repeated indicator name adds a second column; remove drops only its
     * first occurrence.
     */
    private List<String> addCols = new ArrayList<>(10);
    private List<String> partName = new ArrayList<>(10);
    private String totalOptNameString = "";
    private String partOptNameString = "";
    private static final String DS_SUB_ENTRY = "soeem_evaltask.indicatorsubentry";
    private static final String FIELD_JOIN_MARK = "_";
    private static final int deleteColIndex = 0;
    private static final int deletedColWidth = 580;

    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        IAppCache iAppCache = AppCache.get("bos_manageprinttpl");
        Long contentId = (Long) iAppCache.get(RequestContext.get().getGlobalSessionId() + "contentId", Long.class);
        Long objPerId = (Long) iAppCache.get(RequestContext.get().getGlobalSessionId() + "objPerId", Long.class);
        Long taskId = (Long) evt.getDataRowSets().get(0).getField("id").getValue();
        //动态获取测评事项名称
        List<DataRowSet> subRows = evt.getDataRowSets().stream()
                .flatMap(fMap -> fMap.getCollectionField("contententryentity").getValue().stream())
                .filter(content -> Objects.equals(content.getField("id").getValue(), contentId))
                .flatMap(fMap -> fMap.getCollectionField("indicatorsubentry").getValue().stream())
                .collect(Collectors.toList());
        //仅显示用户选择的内容
        List<DataRowSet> contententryentity = evt.getDataRowSets().get(0).getCollectionField("contententryentity").getValue();
        List<DataRowSet> removeConDataRowSet = new ArrayList<>(10);
        for (DataRowSet dataRowSet : contententryentity) {
            Long id = (Long) dataRowSet.getField("id").getValue();
            if (!id.equals(contentId)) {
                removeConDataRowSet.add(dataRowSet);
            }
        }
        contententryentity.removeAll(removeConDataRowSet);
        //测评事项
        DynamicObject content = subRows.isEmpty() ? null : loadContent(taskId, contentId);
        for (DataRowSet subRow : subRows) {
            //  固定测评事项
            Long areaId = (Long) subRow.getField("area").getValue();
            DynamicObjectCollection areaDynamicObjectCollection = content.getDynamicObjectCollection("areasubentry");
            String indicatorname = subRow.getField("indicatorname").getValue().toString();
            //  过滤总评区测评情况
            addCols.add(indicatorname);
            //  总评区 仅显示评语信息
            String totalArea = ResManager.loadKDString("总评区", "EvalTempViewGroupPlugin_0", "sihc-soeem-formplugin", new Object[0]);
            //  将测评事项所对应的选部分通过逗号拼接后展示
            for (DynamicObject dynamicObject : areaDynamicObjectCollection) {
                // For a total-area indicator, only its distinct option names are kept, each joined
                // with "," and ended with ";", such as options A, B, A giving "A,B;". A later
                // total-area indicator overwrites the earlier value.
                if (Objects.nonNull(areaId) && areaId.equals(dynamicObject.get("id")) && totalArea.equals(dynamicObject.get("areaname").toString())) {
                    indicatorname = subRow.getField("indicatorname").getValue().toString();
                    addCols.remove(indicatorname);
                    DynamicObjectCollection optentryentity = content.getDynamicObjectCollection("optsubentry");
                    totalOptNameString = optentryentity.stream()
                            .filter(opt -> opt.get("indicator").equals(subRow.getField("id").getValue()))
                            .map(opt -> opt.get("optname").toString())
                            .distinct().collect(Collectors.joining(",", "", ";"));
                } else if (Objects.nonNull(areaId) && areaId.equals(dynamicObject.get("id")) && !totalArea.equals(dynamicObject.get("areaname").toString())) {
                    DynamicObjectCollection optentryentity = content.getDynamicObjectCollection("optsubentry");
                    List<String> optNameString = optentryentity.stream()
                            .filter(opt -> opt.get("indicator").equals(subRow.getField("id").getValue()))
                            .map(opt -> opt.get("optname").toString()).collect(Collectors.toList());
                    // partName grows across all non-total indicators, so partOptNameString always
                    // holds the distinct options of every such indicator seen so far.
                    partName.addAll(optNameString);
                    String string = partName.stream().distinct().collect(Collectors.joining(",", "", ";"));
                    partOptNameString = string;
                }
            }
        }
        //  通过beforeOutputWidget将测评事项所对应的字段拼接  但是文本框没有值
        for (DataRowSet subRow : subRows) {
            // Each column gets an empty text value under key "indicatorname_<name>", all stored on
            // the first collected row. These keys match the bound cells that beforeOutputWidget
            // sets in DataGrid.
            TextField textField = new TextField();
            textField.setValue("");
            for (String col : addCols) {
                if (col.equals(subRow.getField("indicatorname").getValue().toString())) {
                    subRows.get(0).put("indicatorname" + FIELD_JOIN_MARK + col, textField);
                }
            }
        }
        //  被考察人 仅显示用户选择的对象
        if (evt.getDataRowSets().get(0).getCollectionField("contententryentity").size() != 0) {
            List<DataRowSet> entryEntity = evt.getDataRowSets().get(0).getCollectionField("contententryentity").getValue().get(0).getCollectionField("objinfopersubentry").getValue();
            List<DataRowSet> removeDataRowSet = new ArrayList<>(10);
            for (DataRowSet dataRowSet : entryEntity) {
                // With objPerId null or 0, every person row is kept.
                if (Objects.nonNull(objPerId) && objPerId != 0L) {
                    if (!dataRowSet.getField("id").getValue().equals(objPerId)) {
                        removeDataRowSet.add(dataRowSet);
                    }
                }
            }
            entryEntity.removeAll(removeDataRowSet);
            //  追加一行空的人员行
            DataRowSet personDataRow = new DataRowSet();
            personDataRow.put("pername", null);
            entryEntity.add(personDataRow);
        }
        //  仅保留第一行测评事项
        if (!contententryentity.isEmpty()) {
            List<DataRowSet> indicatorEntity = evt.getDataRowSets().get(0).getCollectionField("contententryentity").getValue().get(0).getCollectionField("indicatorsubentry").getValue();
            int ind = 0;
            // The counter ind runs on across passes, so the first pass keeps only the first row.
            // With three rows, the second and third are removed, the size becomes 1 and the outer
            // loop ends.
            for (int index = 0; index < indicatorEntity.size(); index++) {
                Iterator<DataRowSet> iterator = indicatorEntity.iterator();
                while (iterator.hasNext()) {
                    iterator.next();
                    if (ind > 0) {
                        iterator.remove();
                    }
                    ind++;
                }
            }
        }
    }

    /**
     * Returns the content entry whose id equals contentId. If none matches, it returns the first
     * entry, and an empty collection makes get(0) throw.
     */
    private DynamicObject loadContent(Long taskId, Long contentId) {
        DynamicObjectCollection contents = new HRBaseServiceHelper("soeem_evaltask").loadDynamicObject(new QFilter("id", "=", taskId)).getDynamicObjectCollection("contententryentity");
        for (DynamicObject content : contents) {
            if (Objects.equals(contentId, content.get("id"))) {
                return content;
            }
        }
        return contents.get(0);
    }

    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
        if ("Text3".equals(evt.getWidgetKey())) {
            evt.setOutputValue(new TextField(totalOptNameString));
        }
        if ("Text5".equals(evt.getWidgetKey())) {
            evt.setOutputValue(new TextField(partOptNameString));
        }
        if (evt instanceof BeforeOutputGridEvent) {
            BeforeOutputGridEvent gridEvent = (BeforeOutputGridEvent) evt;
            if (evt.getWidgetKey().equals("DataGrid") && addCols.size() != 0) {
                // Uses the same width rule as the cadre plugin with 580 per removed column: a
                // right space of 40 and three columns gives (40 + 1160) / 3 = 400 each.
                int avgWidth = (gridEvent.getRightSpace() + deletedColWidth * 2) / addCols.size();
                gridEvent.delColumn(deleteColIndex);
                int index = 0;
                for (String addCol : addCols) {
                    List<PWGridCellBo> cellBos = gridEvent.insertColumn(index++, avgWidth);
                    cellBos.get(0).setCellValue(addCol);
                    // Row 0 gets the indicator name as header. Row 1 is bound to the sub-entry
                    // field keyed "indicatorname_<name>", which afterLoadData created.
                    cellBos.get(1).setCellValue(DS_SUB_ENTRY, "indicatorname" + FIELD_JOIN_MARK + addCol);
                }
                gridEvent.delColumn(addCols.size());
            }
        }
    }
}
