// Stand-in for the Cosmic platform's form view: what a plug-in reads and changes on its form.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);

    void setEnable(Boolean enable, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);
}
