// Stand-in for the Cosmic platform's form model base.
package kd.bos.mvc.base;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public abstract class BaseModel extends AbstractFormDataModel {
}
