// Stand-in for the HR export's event before it writes the rows: the columns (field and caption), the rows, and the
// params passed on from before the user was asked.
package kd.hr.expt.common.plugin;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;

public class BeforeWriteDataEventArgs {

    private final List<KeyValue> fieldCaptions;
    private final List<List<Object>> listDataRows;
    private final String extParams;

    public BeforeWriteDataEventArgs(List<KeyValue> fieldCaptions, List<List<Object>> listDataRows, String extParams) {
        this.fieldCaptions = fieldCaptions;
        this.listDataRows = listDataRows;
        this.extParams = extParams;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public List<List<Object>> getListDataRows() {
        return listDataRows;
    }

    public String getExtParams() {
        return extParams;
    }
}
