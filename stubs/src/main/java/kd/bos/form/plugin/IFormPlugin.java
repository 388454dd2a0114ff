// Stand-in for the Cosmic platform's form plug-in interface: what a callback or a listener is handed back to.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
