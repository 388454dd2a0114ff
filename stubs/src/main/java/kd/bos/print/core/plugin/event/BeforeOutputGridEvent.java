// Stand-in for the Cosmic platform's print event before a grid is output: its cells, rows, columns and merges may change.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;

public class BeforeOutputGridEvent extends BeforeOutputWidgetEvent {

    private final List<List<PWGridCellBo>> rows = new ArrayList<>();
    private final List<MergeBlock> merges = new ArrayList<>();

    /** A grid of blank cells. */
    public BeforeOutputGridEvent(String widgetKey, int rowCount, int columnCount) {
        super(widgetKey);
        for (int row = 0; row < rowCount; row++) {
            List<PWGridCellBo> cells = new ArrayList<>();
            for (int column = 0; column < columnCount; column++) {
                cells.add(new PWGridCellBo());
            }
            rows.add(cells);
        }
    }

    public int getButtomSpace() {
        return 0;
    }

    public int getRightSpace() {
        return 0;
    }

    public void insertGridRow(int rowIndex, int height) {
        List<PWGridCellBo> cells = new ArrayList<>();
        int columns = rows.isEmpty() ? 0 : rows.get(0).size();
        for (int column = 0; column < columns; column++) {
            cells.add(new PWGridCellBo());
        }
        rows.add(rowIndex, cells);
    }

    public void addMerge(MergeBlock mergeBlock) {
        merges.add(mergeBlock);
    }

    public void delColumn(int columnIndex) {
        rows.forEach(cells -> cells.remove(columnIndex));
    }

    /** Inserts a column of blank cells; the new cells, one a row. */
    public List<PWGridCellBo> insertColumn(int columnIndex, int width) {
        List<PWGridCellBo> column = new ArrayList<>();
        for (List<PWGridCellBo> cells : rows) {
            PWGridCellBo cell = new PWGridCellBo();
            cells.add(columnIndex, cell);
            column.add(cell);
        }
        return column;
    }

    /** The host's view of the grid's rows and merges. */
    public List<List<PWGridCellBo>> getRows() {
        return rows;
    }

    public List<MergeBlock> getMerges() {
        return merges;
    }
}
