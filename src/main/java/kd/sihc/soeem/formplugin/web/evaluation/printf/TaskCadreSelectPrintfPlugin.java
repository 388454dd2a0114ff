/*
 * Rewrites the loaded data of the cadre-selection print template before rendering. afterLoadData
 * reads the session's "contentId" and "objOrgId" from the "bos_manageprinttpl" cache. It gathers
 * the names of type "A" options of that content into addCols and drops every other content entry.
 * It also numbers the type "B" options and the indicators, and keeps only the chosen organisation
 * row. beforeOutputWidget later rebuilds the columns of "DataGrid2" from addCols, so afterLoadData
 * must run first on the same instance.
 */
package kd.sihc.soeem.formplugin.web.evaluation.printf;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;

/**
 * @Description: 干部选用意见表
 */
public class TaskCadreSelectPrintfPlugin extends AbstractPrintPlugin {

    /**
     * A linked set keeps header names in first-seen order and drops duplicates, so each option
     * name becomes one column.
     */
    private LinkedHashSet<String> addCols = new LinkedHashSet<>(10);
    private static final String DS_SUB_ENTRY = "soeem_evaltask.optsubentry";
    private static Long ID = 0L;
    private static final String FIELD_JOIN_MARK = "_";
    private static final int deleteColIndex = 0;
    private static int rowIndex = 0;
    /**
     * Width of each template column removed in beforeOutputWidget; two of them are given back to
     * the new columns.
     */
    private static final int deletedColWidth = 291;

    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        IAppCache iAppCache = AppCache.get("bos_manageprinttpl");
        Long contentId = (Long) iAppCache.get(RequestContext.get().getGlobalSessionId()+"contentId", Long.class);
        Long objOrgId = (Long) iAppCache.get(RequestContext.get().getGlobalSessionId()+"objOrgId", Long.class);
        ID = (Long) evt.getDataRowSets().get(0).getField("id").getValue();
        // Only the sub-entries of the content entry whose id equals the cached contentId are
        // collected.
        List<DataRowSet> subRows = evt.getDataRowSets().stream()
                .flatMap(fMap -> fMap.getCollectionField("contententryentity").getValue().stream())
                .filter(fMap -> Objects.equals(fMap.getField("id").getValue(), contentId))
                .flatMap(fMap -> fMap.getCollectionField("optsubentry").getValue().stream())
                .collect(Collectors.toList());
        int cout = 1;
        for (DataRowSet subRow : subRows) {
            subRow.getField("");
            String optname = subRow.getField("optname").getValue().toString();
            String optindicatortype = subRow.getField("optindicatortype").getValue().toString();
            if("A".equals(optindicatortype))
                addCols.add(optname);
        }
        List<DataRowSet> contententryentity = evt.getDataRowSets().get(0).getCollectionField("contententryentity").getValue();
        List<DataRowSet> removeConDataRowSet = new ArrayList<>(10);
        for (DataRowSet dataRowSet : contententryentity) {
            Long id = (Long)dataRowSet.getField("id").getValue();
            if(!id.equals(contentId))
                removeConDataRowSet.add(dataRowSet);
        }
        // Keeps only the selected content entry; if contentId is null, every entry is removed and
        // the numbering block below is skipped.
        contententryentity.removeAll(removeConDataRowSet);
        if(evt.getDataRowSets().get(0).getCollectionField("contententryentity").getValue().size() != 0) {
            List<DataRowSet> optentryentity = evt.getDataRowSets().get(0).getCollectionField("contententryentity").getValue().get(0).getCollectionField("optsubentry").getValue();
            // Prefixes type "B" options with a running number: for types B, A, B the names become
            // "(1)x", "y", "(2)z".
            for (DataRowSet dataRowSet : optentryentity) {
                    String optindicatortype = dataRowSet.getField("optindicatortype").getValue().toString();
                    if("B".equals(optindicatortype)){
                        dataRowSet.getField("optname").setValue("(" + cout + ")" + dataRowSet.getField("optname").getValue().toString());
                        cout++;
                    }
                }
            // One counter runs over three passes, so the indicators are numbered by type group (A,
            // then B, then D) and not in row order. For rows typed D, A, B, A you get A "1.", A
            // "2.", B "3." plus the localized multi-select suffix, and D "4.".
            int Ainctor = 1;
            List<DataRowSet> indicatorentryentity = evt.getDataRowSets().get(0).getCollectionField("contententryentity").getValue().get(0).getCollectionField("indicatorsubentry").getValue();
            for (DataRowSet dataRowSet : indicatorentryentity) {
                    String indicatortype = dataRowSet.getField("indicatortype").getValue().toString();
                    if("A".equals(indicatortype)){
                        dataRowSet.getField("indicatorname").setValue(String.valueOf(Ainctor) + "." + dataRowSet.getField("indicatorname").getValue().toString());
                        Ainctor++;
                    }
                }
            for (DataRowSet dataRowSet : indicatorentryentity) {
                    String indicatortype = dataRowSet.getField("indicatortype").getValue().toString();
                    if("B".equals(indicatortype)){
                        String mulSelect = ResManager.loadKDString("(可多选)", "CadreSelectPrintfPlugin_0", "sihc-soeem-formplugin", new Object[0]);
                        dataRowSet.getField("indicatorname").setValue(String.valueOf(Ainctor) + "." + dataRowSet.getField("indicatorname").getValue().toString() + mulSelect);
                        Ainctor++;
                    }
                }
            for (DataRowSet dataRowSet : indicatorentryentity) {
                    String indicatortype = dataRowSet.getField("indicatortype").getValue().toString();
                    if("D".equals(indicatortype)){
                        dataRowSet.getField("indicatorname").setValue(String.valueOf(Ainctor) + "." + dataRowSet.getField("indicatorname").getValue().toString());
                        Ainctor++;
                    }
                }
        }
        //被考察对象 仅显示用户选择的对象
        if(evt.getDataRowSets().get(0).getCollectionField("contententryentity").size() != 0) {
            List<DataRowSet> entryentity = evt.getDataRowSets().get(0).getCollectionField("contententryentity").getValue().get(0).getCollectionField("objinfoorgsubentry").getValue();
            List<DataRowSet> removeDataRowSet = new ArrayList<>(10);
            for (DataRowSet dataRowSet : entryentity) {
                // When objOrgId is null or 0, no row is removed and every organisation row is
                // printed.
                if (Objects.nonNull(objOrgId) && objOrgId != 0L){
                    if (!dataRowSet.getField("id").getValue().equals(objOrgId) ) {
                        removeDataRowSet.add(dataRowSet);
                    }
                }
            }
            entryentity.removeAll(removeDataRowSet);
        }
    }

    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
        String widgetKey = evt.getWidgetKey();
        if (evt instanceof BeforeOutputGridEvent) {
            // 展开 固定列
            BeforeOutputGridEvent gridEvent = (BeforeOutputGridEvent) evt;
            if ("LayoutGrid2".equals(widgetKey)) {
                // Passes the grid's bottom space to insertGridRow at row 0, then merges a block
                // anchored at cell 0,0 with rowIndex, which stays 0 in the code here.
                int buttomSpace = gridEvent.getButtomSpace();
                gridEvent.insertGridRow(0, buttomSpace);
                gridEvent.addMerge(MergeBlock.create(0, 0, rowIndex, 1));
            }
            if (evt.getWidgetKey().equals("DataGrid2") && addCols.size() != 0) {
                // The right space plus two removed column widths is shared out evenly. For a right
                // space of 100 and two columns: (100 + 582) / 2 = 341 each.
                int avgWidth = (gridEvent.getRightSpace() + deletedColWidth * 2) / addCols.size();
                // Deleting column 0 moves the next template column to index 0. The inserts at
                // 0..n-1 then push it to index n, which delColumn(addCols.size()) removes.
                gridEvent.delColumn(deleteColIndex);
                int index = 0;
                for (String addCol : addCols) {
                    List<PWGridCellBo> cellBos = gridEvent.insertColumn(index++, avgWidth);
                    cellBos.get(0).setCellValue(addCol);
                }
                gridEvent.delColumn(addCols.size());
            }
        }
    }

}
