// Stand-in for the Cosmic platform's thread pools: a pool that runs each task as it is given (see ThreadPool).
package kd.bos.threads;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool();
    }
}
