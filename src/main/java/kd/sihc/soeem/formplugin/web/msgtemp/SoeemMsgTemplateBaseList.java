/*
 * Runs the base list's column filter handling, then narrows the choices of the usescene.name
 * column filter to records whose busscen equals 1040.
 */
package kd.sihc.soeem.formplugin.web.msgtemp;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

@ExcludeFromJacocoGeneratedReport
public class SoeemMsgTemplateBaseList extends HRDataBaseList {

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        if(HRStringUtils.equals(fieldName,"usescene.name")){
            args.addCustomQFilter(new QFilter("busscen","=",1040L));
        }
    }
}
