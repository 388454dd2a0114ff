// Stand-in for the Cosmic platform's transaction handle: the host's store writes at once and rolls nothing back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        // the host's store keeps what was written
    }

    @Override
    public void close() {
        // the host's store writes at once
    }
}
