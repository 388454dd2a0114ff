// Stand-in for the Cosmic platform's transactions: the host's store has none, a handle only records a rollback mark.
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
