// The host stand-in's print step: loads the rows, runs the print template's plug-in on them, and shows the rows and widgets that come out (no layout is rendered).
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;
import kd.bos.print.core.service.PrtAttach;

public final class Printer {

    private Printer() {
    }

    /**
     * Prints each task with its template, "print.TEMPLATE=plug-in class", "print.TEMPLATE.entity=ENTITY" and its widgets
     * in layout order, "print.TEMPLATE.widgets=a,b,GRID:ROWSxCOLUMNS"; what comes out is shown on the page that asked.
     */
    public static PrtAttach print(PrintWork work) {
        List<String> document = new ArrayList<>();
        for (PrintTask task : work.getTaskList()) {
            String template = task.getTplId();
            String entity = FormHost.property("print." + template + ".entity");
            AbstractPrintPlugin plugin = (AbstractPrintPlugin) FormHost.instance(FormHost.property("print." + template));
            List<DataRowSet> rows = new ArrayList<>();
            for (Object pkId : task.getPkIds()) {
                DataStore.query(entity, new QFilter("id", "=", pkId)).forEach(row -> rows.add(rowSet(row)));
            }
            plugin.afterLoadData(new AfterLoadDataEvent(rows));
            document.add("print " + template + " of " + entity + " " + task.getPkIds() + ":");
            rows.forEach(row -> describe(row, "  ", document));
            String widgets = FormHost.property("print." + template + ".widgets");
            for (String widget : widgets == null ? new String[0] : widgets.split(",")) {
                String[] parts = widget.trim().split(":");
                if (parts.length > 1) {
                    String[] size = parts[1].split("x");
                    BeforeOutputGridEvent grid = new BeforeOutputGridEvent(parts[0], Integer.parseInt(size[0]),
                            Integer.parseInt(size[1]));
                    plugin.beforeOutputWidget(grid);
                    document.add("  grid " + parts[0] + (grid.getMerges().isEmpty() ? "" : " merged " + grid.getMerges()) + ":");
                    grid.getRows().forEach(cells -> document.add("    | " + cells.stream().map(cell -> cellText(cell, rows))
                            .collect(Collectors.joining(" | ")) + " |"));
                } else {
                    BeforeOutputWidgetEvent event = new BeforeOutputWidgetEvent(parts[0]);
                    plugin.beforeOutputWidget(event);
                    document.add("  " + parts[0] + " = " + (event.getOutputValue() == null ? "" : event.getOutputValue().getValue()));
                }
            }
        }
        HostView page = HostView.page(work.getPageId());
        if (page != null) {
            page.getSeen().addAll(document);
        }
        PrtAttach attach = new PrtAttach("print" + ID.genLongId());
        attach.getAttachDetail().add(new PrtAttach.AttachDetail(String.valueOf(ID.genLongId())));
        return attach;
    }

    /** A stored row as print data: an entry becomes rows, a reference its id. */
    private static DataRowSet rowSet(DynamicObject row) {
        DataRowSet rowSet = new DataRowSet();
        row.toMap().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                CollectionField entry = new CollectionField();
                ((DynamicObjectCollection) value).forEach(entryRow -> entry.getValue().add(rowSet(entryRow)));
                rowSet.put(name, entry);
            } else {
                rowSet.put(name, new Field(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
            }
        });
        return rowSet;
    }

    private static void describe(DataRowSet row, String indent, List<String> document) {
        StringBuilder fields = new StringBuilder();
        List<Map.Entry<String, Field>> entries = new ArrayList<>();
        for (Map.Entry<String, Field> field : row.getFields().entrySet()) {
            if (field.getValue() instanceof CollectionField) {
                entries.add(field);
            } else if (field.getValue() != null && field.getValue().getValue() != null) {
                fields.append(fields.length() == 0 ? "" : ", ").append(field.getKey()).append('=').append(field.getValue().getValue());
            }
        }
        document.add(indent + "{" + fields + "}");
        for (Map.Entry<String, Field> entry : entries) {
            for (DataRowSet entryRow : ((CollectionField) entry.getValue()).getValue()) {
                document.add(indent + "  " + entry.getKey() + ":");
                describe(entryRow, indent + "    ", document);
            }
        }
    }

    /** A cell's text, or the values of its field in the rows of its data source's entry. */
    private static String cellText(PWGridCellBo cell, List<DataRowSet> rows) {
        if (cell.getField() == null) {
            return cell.getText();
        }
        String[] path = cell.getDataSource().split("\\.");
        List<Object> values = new ArrayList<>();
        rows.forEach(row -> collect(row, path[path.length - 1], cell.getField(), values));
        return values.stream().map(String::valueOf).collect(Collectors.joining("; ", "[", "]"));
    }

    private static void collect(DataRowSet row, String entry, String field, List<Object> values) {
        for (Map.Entry<String, Field> child : row.getFields().entrySet()) {
            if (child.getValue() instanceof CollectionField) {
                for (DataRowSet entryRow : ((CollectionField) child.getValue()).getValue()) {
                    if (child.getKey().equals(entry) && entryRow.getField(field) != null) {
                        values.add(entryRow.getField(field).getValue());
                    }
                    collect(entryRow, entry, field, values);
                }
            }
        }
    }
}
