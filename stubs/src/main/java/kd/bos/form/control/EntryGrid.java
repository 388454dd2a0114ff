// Stand-in for the Cosmic platform's entry grid: the rows the user selected and the listeners of its rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();

    private final List<Control> items = new ArrayList<>();

    /** The grid's column controls (those added at run time). */
    public List<Control> getItems() {
        return items;
    }

    /** Sends the rows to the client: the grid shows them under its columns, whose captions it keeps. */
    public void bindData(kd.bos.form.BindingContext context) {
        Map<String, Object> columns = new LinkedHashMap<>();
        items.forEach(item -> columns.put(item.getKey(), item.getState().get("caption")));
        getState().put("columns", columns);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** A selection made by code: the platform's client answers it with the click of its first row. */
    public void selectRows(int... rows) {
        select(rows);
        if (rows.length > 0 && getView() instanceof host.HostView) {
            ((host.HostView) getView()).answerRowClick(getKey(), rows[0]);
        }
    }

    /** The host's selection of the rows the user clicked or edited, or of a card (no row click answers it). */
    public void select(int... rows) {
        this.selectRows = rows;
        getState().put("selectRows", java.util.Arrays.toString(rows));
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** A cell of a row as the grid sends it to the client: its listeners may change what it shows. */
    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent event) {
        packageDataListeners.forEach(listener -> listener.packageData(event));
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    /** The host's view of the listeners of this grid's hyperlink cells. */
    public List<HyperLinkClickListener> getHyperLinkClickListeners() {
        return hyperLinkClickListeners;
    }

    /** The host's view of the listeners of this grid's row clicks. */
    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        rowClickListeners.clear();
        packageDataListeners.clear();
        hyperLinkClickListeners.clear();
    }
}
