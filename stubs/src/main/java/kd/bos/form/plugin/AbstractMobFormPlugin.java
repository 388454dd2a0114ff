// Stand-in for the Cosmic platform's plug-in of a mobile form: a form plug-in, with the events the host fires.
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
