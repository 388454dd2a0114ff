// Stand-in for the Cosmic platform's listener told before a base-data selector opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
