// Stand-in for the Cosmic platform's thread pool: the host runs one request at a time, so a task runs as it is given.
package kd.bos.threads;

public class ThreadPool {

    public void execute(Runnable task) {
        task.run();
    }
}
