// Stand-in for the Cosmic platform's list column: the field it shows.
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();
}
