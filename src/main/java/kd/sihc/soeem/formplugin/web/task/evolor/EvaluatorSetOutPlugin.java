/*
 * Form plugin adding nothing beyond what HRDynamicFormBasePlugin provides.
 */
package kd.sihc.soeem.formplugin.web.task.evolor;

import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class EvaluatorSetOutPlugin extends HRDynamicFormBasePlugin {
}
