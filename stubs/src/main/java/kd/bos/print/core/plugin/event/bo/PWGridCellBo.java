// Stand-in for the Cosmic platform's print grid cell: a text, or a field of a data source.
package kd.bos.print.core.plugin.event.bo;

public class PWGridCellBo {

    private String text = "";
    private String dataSource;
    private String field;

    public void setCellValue(String text) {
        this.text = text;
    }

    public void setCellValue(String dataSource, String field) {
        this.dataSource = dataSource;
        this.field = field;
    }

    public String getText() {
        return text;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getField() {
        return field;
    }
}
